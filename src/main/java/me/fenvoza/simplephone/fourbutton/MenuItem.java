/*
 * Abstract menu entry holding a title, a type code and a boolean state, with subclasses supplying
 * the action in execute.
 */
package me.fenvoza.simplephone.fourbutton;

/**
 * Base class for menu items.
 * 
 */
public abstract class MenuItem {
    /**
     * Values for the type field. The no-argument constructor leaves type at 0
     * (TYPE_SINGLE_BUTTON), title null and state false.
     */
    public static final int TYPE_CHECKBOX = 1;
    public static final int TYPE_SINGLE_BUTTON = 0;
    
    private String title;
    private int type;
    private boolean state;
    
    public MenuItem(){
        
    }
    
    public MenuItem(int type, String title, boolean state){
        this.type = type;
        this.title = title;
        this.state = state;
    }
    
    public int getType(){
        return this.type;
    }
    
    public String getTitle(){
        return this.title;
    }
    
    public boolean getState(){
        return this.state;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public void setTitle(String title){
        this.title = title;
    }
    
    public void setState(boolean state){
        this.state = state;
    }
    
    /**
     * Runs the item's action. state is the item's check state after the tap.
     */
    public abstract void execute(boolean state);
    
}
