package com.brisavia.ecxml.messaging;

/**
 * Class wrapping the Name, Value Argument pair 
 *  
**/
 
public class ENArgument
{
    private String _stName = null;
    private String _stValue = null;
    
    /**
     * Contstructor
     *
     * @param stName Name of the argument.
     * @param stValue Value for the Argument.
     */
    public ENArgument(String stName , String stValue)
    {
        // Both fields stay mutable. ENRequestHeader keeps the caller's list rather than a copy, so
        // changes made before getSOAPContext show up in the Argument elements.
        setName(stName); 
        setValue(stValue);
    }  
    
     /**
     * Get the name of the argument.
     * @return Name
     */
    public String getName()
    {
        return _stName;
    }
    
    /**
     * Get the value of the argument
     * @return Value
     *
     */
    public String getValue()
    {
        return _stValue;
    }
    
    /**
     * Set the name of the argument
     */
    public void setName(String stName)
    {
        this._stName = stName;        
    }
    
      /**
     * Set the value of the argument
     */
    public void setValue(String stValue)
    {
        this._stValue = stValue;
    }
        
}
