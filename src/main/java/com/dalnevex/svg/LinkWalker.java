package com.dalnevex.svg;

/** Clients can implement this, then viewer can notify client when user clicks a link on SVG canvas.
 */

public interface LinkWalker
{
    /** Tells client to go URL
     */
    public void goURL(String url);
}
