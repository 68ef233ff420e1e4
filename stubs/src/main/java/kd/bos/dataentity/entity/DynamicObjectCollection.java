/*
 * Stand-in for the host platform's API, no part of the product: the rows of an entry, or the rows
 * of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
