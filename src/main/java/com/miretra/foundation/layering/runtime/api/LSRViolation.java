/*
 * Adapts a runtime dependency to IViolation. Endpoints, weight and newness are read from the
 * dependency on each call, while the diagram name is fixed at construction, and the endpoints use
 * the dependency's navigatable names.
 */
package com.miretra.foundation.layering.runtime.api;

import com.miretra.foundation.layering.runtime.LSRDependency;

public class LSRViolation implements IViolation
{
    final LSRDependency dependency;
    final String diagram;
    
    public LSRViolation(LSRDependency dependency, String diagram)
    {
        this.dependency = dependency;
        this.diagram = diagram;
    }

    public String getDiagram()
    {
        return diagram;
    }

    public boolean isNew()
    {
        return dependency.isNew();
    }

    public String getTo()
    {
        return dependency.getNavigatableTargetName();
    }

    public String getFrom()
    {
        return dependency.getNavigatableSourceName();
    }

    public int getWeight()
    {
        return dependency.getWeight();
    }
    
    

}
