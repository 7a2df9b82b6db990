package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyUtil;

/**
 * Base class for all component objects. 
 */
public abstract class SVGNode 
{
    /** Unique element identifier. */
    public String id;
    public SVGDocument ownerDocument;
    /** Id of element in SVG table. */
    public int tagID;
    /** Preserve all white spaces in raw data (nonzero) or replace them by one space and trim (zero). */
    public int xmlSpace= 0x12;
    /** Parent node. */
    public SVGNode parent;
    /** Child nodes. */
    public SVGNode[] children;
    /** Number of valid children. */
    public int length;

    
    /**
     * Returns index of element in table with sorted unique strings from array <code>chars</code> 
     * from position <code>start</code> with length <code>len</code>.
     * If string <code>chars</code> is not found in table, then returns the table length.
     *
     * @param chars 	array of characters
     * @param start 	start position
     * @param len 		length of string
     */
    public static int getElementHandle(final char[] chars, final int start, final int len ) 
    { 
        return search( SVG.ELEMENTS, chars, start, len ); 
    }
    
    
    /**
     * Returns index of attribute in table with sorted unique strings from array <code>chars</code> 
     * from position <code>start</code> with length <code>len</code>.
     * If string <code>chars</code> is not found in table, then returns the table length.
     *
     * @param chars 	array of characters
     * @param start 	start position
     * @param len 		length of string
     */
    public static int getAttributeHandle(final char[] chars, final int start, final int len ) 
    { 
        return search( SVG.ATTRIBUTES, chars, start, len ); 
    }
    
    
    /**
     * Returns index of attribute value in table with sorted unique strings from array <code>chars</code> 
     * from position <code>start</code> with length <code>len</code>.
     * If string <code>chars</code> is not found in table, then returns the table length.
     *
     * @param chars 	array of characters
     * @param start 	start position
     * @param len 		length of string
     */
    public static int getAttributeValueHandle(final char[] chars, final int start, final int len ) 
    { 
        return search( SVG.VALUES, chars, start, len ); 
    }
    
    
    /**
     * Binary search in table <code>chars</code> of sorted unique strings for the string in <code>str</code> 
     * from position <code>start</code> with length <code>len</code>.
     * If the string is not found in table, then returns the table length.
     *
     * @param chars 	table of strings
     * @param str 		array of characters
     * @param start 	start position
     * @param len 		length of string
     */
    private static int search( final char[][] chars, final char[] str, final int start, final int len )
    {
        // Sentinels outside the table: entries at or below low compare less than the key, entries
        // at or above high compare not less. The loop ends with high at the first entry not less
        // than the key.
        int low= -1;
        int high= chars.length;

        // For {"a","b","c"} and key "b": mid 1 is equal, so high becomes 1; mid 0 is less, so low
        // becomes 0; high 1 is then matched.
        while ((high - low) > 1) {

            final int mid= (high + low) / 2;
            if( compareRegion(chars[ mid ], 0, chars[ mid ].length, str, start, len ) < 0 ) {
                low= mid;
            } 
            else {
                high= mid;
            }
        }

        if( high< chars.length &&
            compareRegion(chars[ high ], 0, chars[ high ].length, str, start, len )== 0 ) return high;
        // Not found returns the table length, an index past every entry, so handle switches fall
        // to their default case.
        return chars.length;
    }
    
    
    /**
     * Compares two sequences of chars. Returns zero if parts of sequences are equal.
     */
    static int compareRegion(
        final char[] chars1, int start1, int length1,
        final char[] chars2, int start2, int length2
    ) {
        // Chars compare by code; when one region is a prefix of the other, the shorter sorts
        // first, e.g. "ab" before "abc". The tables must be sorted in this order for search to
        // work.
        int minLen= TinyUtil.min(length1, length2);
        while (minLen-- != 0) {
            final char ch1= chars1[ start1++ ];
            final char ch2= chars2[ start2++ ];
            if (ch1 != ch2) return ch1 - ch2;
        }
        return length1 - length2;
    }
    
    
    /**
     * Default constructor.
     *
     * @param ownerDocument 	node's owner document
     */
    public SVGNode( final SVGDocument ownerDocument )
    {
    	this.ownerDocument= ownerDocument;
    }
    

    /**
     * Returns identification number of attribute in table with sorted unique attributes.
     *
     * @param name 	attribute name
     * @return		attribute id, or the table length if attribute does not exist
     */
    public int getAttributeHandle( final String name )
    {
        return getAttributeHandle( name.toCharArray(), 0, name.length() );
    }


    /**
     * Sets attribute to this node.
     *
     * @param name		attribute name
     * @param value		value of attribute - should correspond to used text in XML element definition
     * 
     * @return 			0 when successful, otherwise a nonzero error code
     */
    public int setAttribute( final String name, final Object value ) throws Exception
    { 
    	return setAttribute(getAttributeHandle(name), value); 
    }


    /**
     * Sets attribute to this node.
     *
     * @param handle	attribute id
     * @param value		value of attribute - should correspond to used text in XML element definition
     * 
     * @return 			0 when successful, 2 when specified attribute is not supported
     */
    public int setAttribute( final int handle, final Object value ) throws Exception
    {
    	int res= 0;
        switch( handle ) {
            case 113: 	xmlSpace= ((SVGNumber)value).val; break; // xml:space
            case 41:  	id= new String((String)value); break; // id
            // 2 marks a handle this node does not support.
            default: 	res= 2;
        }
        return res;
    }


    /**
     * Gets value of specified attribute.
     *
     * @param name		attribute name
     * @return 			value of attribute
     */
    public Object getAttribute( final String name )
    { 
    	return getAttribute( getAttributeHandle(name) ); 
    }

    
    /**
     * Gets value of specified attribute.
     *
     * @param handle	attribute id
     * @return 			value of attribute
     */
    public Object getAttribute( final int handle )
    {
    	Object result= null;
        int num= 0;
        String str= null;

        switch (handle) {
        	case 113: num= xmlSpace; break; // xml:space
            case 41:  str= id; break; // id
        }
        
        // Unknown handles give SVGNumber(0), never null.
        if( str!= null ) result= str; else result= new SVGNumber( num );
        return result;
    }


    /**
     * Creates a copy of this node.
     * 
     * @return			new node
     */
    public abstract SVGNode copyNode();


    /**
     * Initializes the node after parsing.
     */
    public abstract void init();

    
    /**
     * Returns a reference to the node in this subtree with specified ID.
     *
     * @param id		unique element identifier
     * @return 			node with specified ID if it is found, otherwise <code>null</code>
     */
    public SVGNode getNodeById( final String id )
    {
        // A null id on either side never matches, but the children are still searched.
        if( this.id!= null && id!= null )
        {
            if( this.id.equals(id) ) return this;
        }
        
        if( length>0 )
        {
            // Children are searched from last to first, so with duplicate ids the later child
            // wins; this node itself is checked before any child.
            for( int i= length-1; i>= 0; i-- )
            {
                final SVGNode child= children[ i ].getNodeById( id );
                if( child!= null ) return child;
            }
        }
        return null;
    }


    /**
     * Returns index of specified node.
     *
     * @param node		node that needs to be searched
     * @return 			index when node is found, otherwise <code>-1</code>
     */
    public int getIndexOf( final SVGNode node )
    {
        for (int i= 0; i < length; i++) {
            if (children[i] == node) { return i; }
        }
        return -1;
    }


    /**
     * Adds node as child at specified index.
     * 
     * @param node		node that needs to be added
     * @param index		index where node should be set, <code>-1</code> = end of collection
     */
    public void addChild( final SVGNode node, int index )
    {
        // Starts with room for 4 children; the array doubles when full.
        if( children== null ) children= new SVGNode[ 4 ];
        // Only -1 or 0..length are accepted; any other index is ignored without adding the node.
        if( index>= 0 && index> length || index< 0 && index!= -1 ) return;
        if( length== children.length )
        {
            final SVGNode[] tmp= new SVGNode[ 2* length ];
            System.arraycopy( children, 0, tmp, 0, length );
            children= tmp;
        }

        if( index== -1 || index== length ) {
            children[ length++ ]= node;
        } 
        else
        {
            // Shifts the tail one slot right to open index.
            System.arraycopy( children, index, children, index+ 1, length- index );
            children[ index ]= node;
            length++;
        }
        
        node.parent= this;
        node.ownerDocument= this.ownerDocument;
    }


    /**
     * Removes node at specified index.
     *
     * @param index 	index where node should be removed
     */
    public void removeChild( final int index )
    {
        // No bounds check: index must be in 0..length-1.
        children[ index ].parent= null;
        System.arraycopy( children, index+ 1, children, index, length- index- 1 );
        // The freed last slot is nulled so the array keeps no reference to the moved node.
        children[ --length ]= null;
    }
    
    
    /**
     * Returns the namespace of this node.
     * 
     * @return			uri of namespace
     */
    public String getNamespaceURI()
    {
    	return "http://www.w3.org/2000/svg";
    }


    /**
     * Returns the local name of this node.
     * 
     * @return			name without namespace prefix
     */
    public String getLocalName() 
    {
    	// Ids outside 0..31 give null; otherwise a new String built from the table entry is
    	// returned.
    	if( tagID< 0 || tagID>= 32 ) return null;
        return new String(SVG.ELEMENTS[ tagID ]);
    }
    
}
