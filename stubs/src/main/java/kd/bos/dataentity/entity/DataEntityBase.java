/*
 * Stand-in for the host platform's API, no part of the product: the base of the host's data
 * objects, which know their primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
