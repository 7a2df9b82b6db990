/*
 * Draws a straight line segment as a path element. setAttribute stores the two end points and
 * clears outlineValid. createOutline turns the end points into a line path, forces the fill to
 * none, and then hands over to SVGPathElem's outline building.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyPath;

public class SVGLineElem extends SVGPathElem
{
	public int x1, y1, x2, y2;
		
    public SVGLineElem(SVGDocument ownerDocument)
    {
        super(ownerDocument );
    }
    
    public SVGLineElem(SVGLineElem elem)
    {
    	super(elem);
        tagID= elem.tagID;
        x1= elem.x1;
        y1= elem.y1;
        x2= elem.x2;
        y2= elem.y2;
    }
    
    public SVGNode copyNode()
    {
    	return new SVGLineElem(this);
    }

    public int setAttribute(int handle, Object value) throws Exception
    {
        // Every attribute change, including those passed on to the superclass, marks the outline
        // stale so the next rebuild uses the current end points.
        outlineValid= false;
        switch (handle) {
            case 102: // x1
                x1= ((SVGNumber)value).val;
                break;
            case 103: // x2
                x2= ((SVGNumber)value).val;
                break;
            case 115: // y1
                y1= ((SVGNumber)value).val;
                break;
            case 116: // y2
                y2= ((SVGNumber)value).val;
                break;
            default:
                super.setAttribute( handle, value );
        }
        return 0;
    }

    public Object getAttribute(int handle)
    {
        int num= 0;
        switch (handle) {
            case 102: // x1
                num= x1;
                break;
            case 103: // x2
                num= x2;
                break;
            case 115: // y1
                num= y1;
                break;
            case 116: // y2
                num= y2;
                break;
            default:
                return super.getAttribute( handle );
        }

        return new SVGNumber(num);
    }

    public void createOutline()
    {
    	// generate path from the line's end points
        setPath(TinyPath.lineToPath(x1, y1, x2, y2 ));
        // a line is never filled
        fill= TinyColor.NONE;
        // This runs after setPath and the fill override, so the superclass builds its outline from
        // the new line path with no fill.
        super.createOutline();
    }

}
