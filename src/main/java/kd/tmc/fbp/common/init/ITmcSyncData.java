/*
 * A data-upgrade service: the host calls syncData once and shows the result it returns.
 */
package kd.tmc.fbp.common.init;

public interface ITmcSyncData {

    SyncDataResult syncData();
}
