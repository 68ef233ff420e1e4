/*
 * Stand-in for the host platform's API, no part of the product: what every entity type tells of
 * itself, its name and its properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
