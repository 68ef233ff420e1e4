/*
 * Stand-in for the host platform's API, no part of the product: the extension point through which
 * the bank evaluation asks a plug-in for an indicator's values.
 */
package kd.sdk.tmc.tmbrm.extpoint;

import java.util.List;

import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;

public interface IEvaluationRefData {

    List<RefDataItem> getDataItemValue(RefDataRequest request);
}
