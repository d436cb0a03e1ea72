/*
 * Holds one error taken from a response: a code, a description, a company id, one reference id and
 * an ordered list of further ids, each an id/type pair. The no-argument constructor sets nothing,
 * so fields stay null until their setters run.
 */
package com.brisavia.ecxml.messaging;

import java.util.ArrayList;
import java.util.List;

public class ENResponseError
{
    private String _stErrorCode = null;
    private String _stDescription = null;
    private String _stCompanyId = null;

    private Id _oRefId = null;
    /**
     * Holds only Id objects added through addId, kept in call order with duplicates allowed.
     */
    private List _liIds = new ArrayList();

    public ENResponseError()
    {

    }

    public String getCompanyId()
    {
        return _stCompanyId;
    }
    
    public void setCompanyId(String companyId)
    {
        this._stCompanyId = companyId;
    }

    public String getDescription()
    {
        return _stDescription;
    }
    
    public void setDescription(String description)
    {
        this._stDescription = description;
    }
    
    public String getErrorCode()
    {
        return _stErrorCode;
    }
    
    public void setErrorCode(String errorCode)
    {
        this._stErrorCode = errorCode;
    }

    public Id getRefId()
    {
        return _oRefId;
    }
    
    /**
     * Each call replaces any earlier reference with a new Id.
     */
    public void setRefId(String id, String type)
    {
        this._oRefId = new Id(id, type);
    }

    public void addId(String id, String type)
    {
        _liIds.add(new Id(id, type));
    }

    /**
     * Returns the live list, so callers' changes alter this error.
     */
    public List getIdList()
    {
        return _liIds;
    }

    /**
     * Non-static inner class, so every Id needs an enclosing ENResponseError to be created.
     */
    public class Id
    {
        private String _stId = null;
        private String _stType = null;

        public Id(String id, String type)
        {
            this._stId = id;
            this._stType = type;
        }

        public String getId()
        {
            return _stId;
        }

        public String getType()
        {
            return _stType;
        }
    }
}
