package fi.melvotra.ta.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bar chart view: non-stacked mode lays items side by side in one 24 px row, while
 * stacked mode gives each item its own row with a label.
 */
public class CreateGraph extends AppCompatTextView {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<GraphItem> items = new ArrayList<>();
    Context context;

    private List<String> labels = new ArrayList<>();
    boolean stacked;

    // Builds a rectangle path whose corners are either rounded or square, starting from the right edge
    public static Path createRoundedBarPath(float left, float top, float right, float bottom, float radiusX, float radiusY,
                                            boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {
        Path path = new Path();
        if (radiusX < 0) radiusX = 0;
        if (radiusY < 0) radiusY = 0;
        float width = right - left;
        float height = bottom - top;
        if (radiusX > width / 2) radiusX = width / 2;
        if (radiusY > height / 2) radiusY = height / 2;
        // For a 100x24 bar with radii 20 and 20, the vertical size is capped to 12, leaving 60 px
        // of straight top and bottom edge and 0 px of straight side edge.
        float widthWithoutCorners = width - 2 * radiusX;
        float heightWithoutCorners = height - 2 * radiusY;
        // The outline is traced counter-clockwise from the top of the right edge using relative
        // moves, so each corner must move exactly by its radius or the shape will not close.
        path.moveTo(right, top + radiusY);
        if (roundTopRight){
            path.rQuadTo(0, -radiusY, -radiusX, -radiusY);
        } else {
            path.rLineTo(0, -radiusY);
            path.rLineTo(-radiusX, 0);
        }
        path.rLineTo(-widthWithoutCorners, 0);
        if (roundTopLeft) {
            path.rQuadTo(-radiusX, 0, -radiusX, radiusY);
        } else {
            path.rLineTo(-radiusX, 0);
            path.rLineTo(0, radiusY);
        }
        path.rLineTo(0, heightWithoutCorners);

    if (roundBottomLeft) {
    path.rQuadTo(0, radiusY, radiusX, radiusY);
    }
    else {
    path.rLineTo(0, radiusY);
    path.rLineTo(radiusX, 0);
    }

    path.rLineTo(widthWithoutCorners, 0);
    if (roundBottomRight) {
    path.rQuadTo(radiusX, 0, radiusX, -radiusY);
    } else {
    path.rLineTo(radiusX, 0);
    path.rLineTo(0, -radiusY);
    }
    path.rLineTo(0, -heightWithoutCorners);
    // close() joins the final point back to the start, so the last side line only matters when the
    // straight height is non-zero.
    path.close();//Given close, last lineto can be removed.

    return path;
    }

    /**
     * The list and labels are stored by reference; labels must have at least as many entries as
     * items when stacked, because each stacked row reads labels.get(i).
     */
    public void setData(ArrayList<GraphItem> list, List<String> labels, Context context, boolean isStacked) {
        items = list;
        this.context = context;
        stacked = isStacked;

        this.labels = labels;

    }
    public CreateGraph(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With no items, only the grey placeholder bar in the else branch is drawn.
        if(!items.isEmpty()) {

            int i;

            int h = 24;
            // The 20 px subtracted from the width leaves room on the right, so the full bar spans
            // from 0 to the view width minus 20.
            int barwidth = (getWidth() - 20);

            int padleft = 0;
            int padTop = 0;
            int padBottom = h;
            int width = 0;
            for (i = 0; i < items.size(); i++)
            {
                GraphItem item = items.get(i);
                paint.setColor(ContextCompat.getColor(context, item.colorRes));
                double smallerThanThreePercent = 3;
                // Only the first and last items are widened to at least 3 %, so the side-by-side
                // total can go past barwidth when those ends are small. For example, with barwidth
                // 500 and a 1 % end item, that item takes 15 px instead of 5 px.
                if (i == items.size() - 1 || i == 0) {
                    // Last or first item
                    if (!(item.percent < smallerThanThreePercent)) {
                        width = (int) (barwidth * item.percent / 100);
                    // Smaller items will be set to minimum of 3 % for readability
                    } else {
                        width = (int) (barwidth * smallerThanThreePercent / 100);
                    }
                } else {
                    // Rest of the items
                    width = (int) (barwidth * item.percent / 100);
                }
                // PadLeft is the starting position and width is the width of the section: section end = padleft + width
                int sectionEnd = padleft + width;
                // The first bar in the graph
                if (i == 0) {

                    // Non-stacked first bar
                    if(!stacked) {
                        if (items.size() == 1) {
                            canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, true, true, true, true), paint);
                        } else {
                            canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, true, false, false, true), paint);
                        }
                    // Stacked graph
                    } else {
                        // Show ball instead of rectangle if width less than the smallest one
                        if(item.percent < smallerThanThreePercent){
                            canvas.drawCircle(padleft + 20, padTop+17, 15, paint);
                             //Draw text at the same time as ball
                            paint.setColor(Color.GRAY);
                            paint.setTextSize(30);
                            canvas.drawText(labels.get(i),  40 + 5, padBottom+2, paint);
                        } else  {
                            //Otherwise draw rounded rectangle with text
                            canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, true, true, true, true), paint);
                            paint.setColor(Color.GRAY);
                            paint.setTextSize(30);
                            canvas.drawText(labels.get(i),  0, padBottom+30, paint);
                        }

                    }
                // If last bar
                } else if ( i == items.size() - 1)
                {
                    // Non-stacked last item
                    if(!stacked) {
                        canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, false, true, true, false), paint);
                    // Stacked graph
                    } else {
                        if(item.percent < smallerThanThreePercent){
                                canvas.drawCircle(padleft + 20, padTop+17, 15, paint);
                                //Draw text at the same time as ball
                                paint.setColor(Color.GRAY);
                                paint.setTextSize(30);
                                canvas.drawText(labels.get(i),  40 + 5, padBottom+2, paint);
                            } else {
                            //Otherwise draw rounded rectangle with text
                            canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, true, true, true, true), paint);
                            paint.setColor(Color.GRAY);
                            paint.setTextSize(30);
                            canvas.drawText(labels.get(i),  0, padBottom + 30, paint);
                        }
                    }
                // The rest of the items
                } else {
                    // Non-stacked rest items
                    if(!stacked) {
                        canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, false, false, false, false), paint);
                    } else {
                        //Show ball instead of rectangle if width less than the smallest one
                        if(item.percent < smallerThanThreePercent){
                                canvas.drawCircle(padleft + 20, padTop+17, 15, paint);
                                //Draw text at the same time as ball
                                paint.setColor(Color.GRAY);
                                paint.setTextSize(30);
                                canvas.drawText(labels.get(i),  padleft + 20 + 25, padBottom + 2, paint);
                            }
                        // Draw rectangle otherwise with text
                        else {
                            // Draw rounded rectangle
                            canvas.drawPath(createRoundedBarPath(padleft, padTop, sectionEnd, padBottom, 20f, 20f, true, true, true, true), paint);
                            paint.setColor(Color.GRAY);
                            paint.setTextSize(30);
                            // Display text with labels value
                            canvas.drawText(labels.get(i),  0, padBottom+30, paint);
                        }

                    }
                }

                // If stacked graph, add spacing between graphs
                if(stacked) {
                    // Each stacked row advances 80 px, which is a 56 px gap plus the 24 px bar
                    // height, so labels drawn at padBottom+30 fit between rows.
                    padTop = padTop + 56 + 24;
                    padBottom = padBottom + 56 + 24;
                    // If non-stacked graph, increase x position
                } else {
                    // In side-by-side mode the next section starts where this one ended, and the y
                    // range stays the same.
                    padleft = sectionEnd;
                }
                super.onDraw(canvas);
            }
        } else {
            // Otherwise draw empty rounded rect on full width
            Path path = createRoundedBarPath(0, 0, getWidth() - 20, 24, 20f, 20f, true, true, true, true);
            paint.setColor(Color.parseColor("#f8f8f9"));
            canvas.drawPath(path, paint);

        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
