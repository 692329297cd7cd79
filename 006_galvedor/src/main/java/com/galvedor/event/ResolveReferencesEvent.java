package com.galvedor.event;

import com.galvedor.prop.PropCnr;

public class ResolveReferencesEvent extends GEvent {
    
    private final boolean postResolving;
    private final boolean reCheck;
    
    /**
     * One array shared by every instance and returned as is, with SELF listed before CHILDREN.
     */
    private static final Operation[] operations = new Operation[]{Operation.SELF, Operation.CHILDREN};  
    
    /** 
     * Event to check that the property references of a container are valid.
     * 
     * @param container the property container to check
     * @param reCheck true when the check is made again
     * @param postResolving true when references are assumed to be resolved later
     */
    public ResolveReferencesEvent(PropCnr container, boolean reCheck, boolean postResolving) {
        
        // Both flags are fixed at construction and only read afterwards.
        super(container, 14, null);
        
        this.reCheck = reCheck;
        this.postResolving = postResolving;
    }
    
    @Override
    public Operation[] getOperations() {
        return operations;
    }
    
    public boolean isPostResolving() {
        return postResolving; 
    }
    
    public boolean doReCheck() {
        return reCheck;
    }
}
