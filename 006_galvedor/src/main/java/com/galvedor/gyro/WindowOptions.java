/*
 * Builds the comma-separated feature string for a window.open call through getOptions, or the
 * fixed word "spawn" when the instance is in spawn mode. Size starts at 600 by 450 and is clamped
 * to at least 100 pixels. Each feature flag is a nullable Boolean that is omitted when null, with
 * status and scrollbars preset on and menubar off. Spawn mode is fixed at construction and makes
 * every setter throw, and equality, hashing and toString all derive from getOptions.
 */
package com.galvedor.gyro;

public class WindowOptions {

    /**
     * Shared spawn-mode instance; every setter throws on it, so callers cannot change the
     * constant.
     */
    public static final WindowOptions SPAWN_BLANK = new WindowOptions( true );

    private int pixelWidth = 600;
    private int pixelHeight = 450;

    /**
     * Null means the feature is left out of getOptions entirely, as opposed to being written as 0.
     */
    private Boolean channelModeFlag;
    private Boolean fullscreenFlag;
    private Boolean locationFlag;
    private Boolean menubarFlag;
    private Boolean resizableFlag;
    private Boolean scrollbarsFlag;
    private Boolean statusFlag;
    private Boolean titlebarFlag;
    private Boolean toolbarFlag;

    public final boolean spawn;

    public WindowOptions() {
        this( false );
    }
    
    /**
     * The flag presets are also applied in spawn mode, where getOptions ignores them.
     */
    public WindowOptions( final boolean asSpawn ) {
        spawn = asSpawn;
        
        statusFlag = true;
        
        menubarFlag = false;
        scrollbarsFlag = true;
    }

    /**
     * Clamped like the setters: new WindowOptions(50, 800) yields width 100 and height 800.
     */
    public WindowOptions(int pixelWidth, int pixelHeight) {
        this.pixelWidth = Math.max(pixelWidth, 100);
        this.pixelHeight = Math.max(pixelHeight, 100);
        
        spawn = false;
        
        statusFlag = true;
        
        menubarFlag = false;
        scrollbarsFlag = true;
    }

    public void width(int pixelWidth) {
        // Every setter starts with this same guard, including setScrollbars and setStatus despite
        // their different naming.
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        // Math.max raises values below 100, so width(20) stores 100.
        this.pixelWidth = Math.max(100, pixelWidth);
    }

    public void height(int pixelHeight) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.pixelHeight = Math.max(pixelHeight, 100);
    }
    
    public void channelMode(boolean channelModeFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.channelModeFlag = channelModeFlag;
    }

    public void fullscreen(boolean fullscreenFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.fullscreenFlag = fullscreenFlag; 
    }
    
    public void location(boolean locationFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.locationFlag = locationFlag; 
    }
    
    public void menubar(boolean menubarFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.menubarFlag = menubarFlag; 
    }
    
    public void resizable(boolean resizableFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.resizableFlag = resizableFlag; 
    }
    
    public void setScrollbars(boolean scrollbarsFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.scrollbarsFlag = scrollbarsFlag; 
    }
    
    public void setStatus(boolean statusFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.statusFlag = statusFlag; 
    }
    
    public void titlebar(boolean titlebarFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.titlebarFlag = titlebarFlag; 
    }
    
    public void toolbar(boolean toolbarFlag) {
        if( spawn ) {
            throw new IllegalStateException( "spawn mode is used" );
        }
        this.toolbarFlag = toolbarFlag; 
    }

    /**
     * Returns "spawn" without any size, since spawn mode skips the feature string.
     */
    public String getOptions() {
        if( spawn ) {
            return "spawn";
        }
        // Size always leads; for new WindowOptions() the result is
        // width=600,height=450,menubar=0,scrollbars=1,status=1.
        final StringBuilder builder = new StringBuilder("width=").append(pixelWidth).append(",height=").append(pixelHeight);

        // Flags follow in a fixed order, each written as 1 or 0.
        if( channelModeFlag != null ) {
            builder.append( ",channelmode=" ).append( channelModeFlag.booleanValue() ? '1' : '0' );
        }
        if( fullscreenFlag != null ) {
            builder.append( ",fullscreen=" ).append( fullscreenFlag.booleanValue() ? '1' : '0' );
        }
        if( locationFlag != null ) {
            builder.append( ",location=" ).append( locationFlag.booleanValue() ? '1' : '0' );
        }
        if( menubarFlag != null ) {
            builder.append( ",menubar=" ).append( menubarFlag.booleanValue() ? '1' : '0' );
        }
        if( resizableFlag != null ) {
            builder.append( ",resizable=" ).append( resizableFlag.booleanValue() ? '1' : '0' );
        }
        if( scrollbarsFlag != null ) {
            builder.append( ",scrollbars=" ).append( scrollbarsFlag.booleanValue() ? '1' : '0' );
        }
        if( statusFlag != null ) {
            builder.append( ",status=" ).append( statusFlag.booleanValue() ? '1' : '0' );
        }
        if( titlebarFlag != null ) {
            builder.append( ",titlebar=" ).append( titlebarFlag.booleanValue() ? '1' : '0' );
        }
        if( toolbarFlag != null ) {
            builder.append( ",toolbar=" ).append( toolbarFlag.booleanValue() ? '1' : '0' );
        }
        
        return builder.toString();
    }

    @Override
    public boolean equals( Object obj ) {
        // Compares the generated strings, so any two spawn-mode instances are equal whatever their
        // size fields hold.
        return ( obj instanceof WindowOptions ) && getOptions().equals( ( (WindowOptions) obj ).getOptions() );
    }

    @Override
    public int hashCode() {
        // toString embeds getOptions, so instances of the same class with equal options hash
        // alike.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // SPAWN_BLANK prints as com.galvedor.gyro.WindowOptions[spawn].
        return getClass().getName() + '[' + getOptions() + ']';
    }
}
