package com.dalnevex.tiny2d;

/**
 * Pooled list node to reduce heap allocation.
 * The pool doubles its size when it runs out of nodes.
 *
 */
final class PoolNode
{
	PoolNode next;
	
	int start;
	int end;
	
	int flag;
	
	private static PoolNode[] pool; // private pool reduce heap allocation
    private static int poolSize, poolUsed;
    
	private PoolNode() {} 
	
	// Splits this node at s; the given cell (or a pooled one) takes the part after s
	final PoolNode link(PoolNode cell, int s)
	{
		// This node keeps start..s; the new node covers s..old end and copies the flag.
		PoolNode p = cell != null ? cell : obtain();
		
		p.start = s;
		p.end = end;
		
		p.flag = flag;

		p.next = next;
		end = s;
		
		return next = p;
	}
	
	//
	// Pool memory manager
	//
	
	// allocate here
	static void initPool(int size)
	{
		poolSize = size;
		pool = new PoolNode[poolSize];
		
		for(int i = 0; i < poolSize; i++)
        {
            pool[i] = new PoolNode();
        }
        
        poolUsed = 0;
	}
	
	static PoolNode obtain()
	{       
        if (poolUsed == poolSize)
        {
            // Existing nodes keep their slots; only the new upper half is filled. Needs a positive
            // initPool size, since doubling zero never grows.
            poolSize <<= 1;
			PoolNode[] d = new PoolNode[poolSize];
			System.arraycopy(pool, 0, d, 0, poolUsed);
			pool = d;
			
            for(int i = poolUsed; i < poolSize; i++)
            {
                pool[i] = new PoolNode();
            }
        }
		
		PoolNode out = pool[poolUsed++];
		// Reused nodes keep old start and end; only flag and next are cleared.
		out.flag = 0;
		out.next = null;
		
		return out;
    }
    
    static void reset()
    {
    	// Every node handed out before this may be handed out again.
    	poolUsed = 0;
    }
}
