// Stand-in for the platform: a property of an entity or a form field, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
