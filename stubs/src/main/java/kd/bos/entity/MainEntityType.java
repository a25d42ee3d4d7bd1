// Stand-in for the platform's kd.bos.entity.MainEntityType: a named entity type on the DB route "scm".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDBRouteKey() {
        return "scm";
    }
}
