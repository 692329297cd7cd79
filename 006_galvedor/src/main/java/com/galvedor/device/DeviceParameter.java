/*
 * Models a named device parameter whose value and processing state can change while its name and
 * sensitivity stay fixed. Constructors without a value start in REQUEST, and those with a value
 * start in SET. All of them funnel into the four-argument constructor, which checks the name once.
 * Equality and hashing cover name, value and sensitivity but not state, so moving a parameter
 * through its states does not change its equality.
 */
package com.galvedor.device;

import java.util.Objects;

/**
 * Only DeviceAutoSignIn may extend this class, and the final accessors, equals, hashCode and
 * toString keep it from changing their behaviour.
 */
public sealed class DeviceParameter permits DeviceAutoSignIn {
    
    public enum State {
        REQUEST, SET, SUCCESS, NOT_FOUND, ENCRYPT_ERROR, DECRYPT_ERROR, UNAVAILABLE
    }
    
    private final String name;
    private final boolean sensitive;
    
    private String value; 
    private State state;
    
    public DeviceParameter(String name) {
        this(name, null, false, State.REQUEST);
    }
    
    public DeviceParameter(String name, boolean sensitive) {
        this(name, null, sensitive, State.REQUEST);
    }
    
    public DeviceParameter(String name, String value) {
        this(name, value, false, State.SET);
    }
    
    public DeviceParameter(String name, String value, boolean sensitive) {
        this(name, value, sensitive, State.SET);
    }
    
    /**
     * The state is stored as given, including null, and the value may be null in any state.
     */
    public DeviceParameter(String name, String value, boolean sensitive, State state) {
        
        this.name = validateName(name);
        
        this.value = value;
        this.sensitive = sensitive;
        this.state = state;
    }
    
    /**
     * Accepts 1 to 64 ASCII characters that start with a letter, followed by letters, digits or
     * one of the listed symbols. "Auth-Token_2" passes, "2fa" fails on its first character and
     * "a.b" fails on '.'. A null name throws NullPointerException from length().
     */
    String validateName(String name) {
        
        int n = name.length();
        
        if (n < 1) {
            throw new IllegalArgumentException("The name cannot be empty: it must be between 1 to " + 64 + " characters");
        }
        
        if (n > 64) {
            throw new IllegalArgumentException("Name '" + name + "' is too long: maximum " + 64 + " characters");
        }
        
        char ch = name.charAt(0);
        
        if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
            throw new IllegalArgumentException("Name '" + name + "' must start with A-Z or a-z: '" + ch + "' is illegal");  
        }
        
        // Walks backwards from the last character down to index 0, so the first character is
        // checked a second time against the wider set.
        while (--n >= 0) {
            
            ch = name.charAt(n);
            
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "!#$%&*+-^_`|~".indexOf(ch) >= 0)) {
                throw new IllegalArgumentException("Name '" + name + "' contains invalid character '" + ch + "', only A-Z, a-z, 0-9 or a character in !#$%&*+-^_`|~"); 
            }           
        }
        
        return name;
    }
        
    public String getName() {
        return name; 
    }
    
    public final boolean isSensitive() {
        return sensitive; 
    }
    
    /**
     * Sets value and state together, so a reader sees them change in a single call.
     */
    public final void setValue(String value, State state) {
        
        this.value = value;
        this.state = state;
    }
    
    public final void setState(State state) {
        
        this.state = state; 
    }
    
    public final String getValue() {
        return value; 
    }
    
    public final State getState() {
        return state; 
    }
    
    @Override
    public final boolean equals(Object obj) {
        
        if (obj == this) {
            return true;
        }
        
        if (obj instanceof DeviceParameter dp) {
         
            // State is left out here, so a REQUEST parameter and a SUCCESS parameter with the same
            // name, value and sensitivity compare equal.
            return sensitive == dp.sensitive && name.equals(dp.name) && Objects.equals(value, dp.value);
        }
        
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Uses the same three fields as equals, so equal parameters always hash alike.
        return Objects.hash(name, value, sensitive);
    }

    @Override
    public final String toString() {
        
        StringBuilder buf = new StringBuilder(DeviceParameter.class.getName());
        buf.append("[name=").append(name).append(",value=").append(value);
        
        // The flag is appended only when it is set, so non-sensitive parameters print as name,
        // value and state.
        if (sensitive) {
            buf.append(",sensitive");
        }
        
        return buf.append(",state=").append(state).append(']').toString();
    }
}
