/*
 * Holds a rectangle's left, top, width and height in page points for the PDF drawing helpers.
 */
package app.export;

public class LayoutBounds
{
    int left;
    int top;
    int width;
    int height;

    public LayoutBounds(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
