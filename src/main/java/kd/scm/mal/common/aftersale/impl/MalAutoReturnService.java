/*
 * Selects after-sale return requests on six e-commerce platforms and either runs a schedule-update
 * operation on them or pushes them into red-letter purchase receipt or purchase inbound bills.
 * autoPushReturn queries eligible request entries, drops requests already pushed, and groups entry
 * ids by purchase check type and request id. It also builds one warehouse/location lookup keyed by
 * purchase order entry id, which is shared by both push kinds. Each request is then pushed on its
 * own, its targets are filled from that lookup, and save, submit and audit run in that order, with
 * unsubmit and delete when submit fails. updateShcdule handles requests still awaiting
 * confirmation, separately from the push path.
 */
package kd.scm.mal.common.aftersale.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.aftersale.IMalAutoReturnService;

public class MalAutoReturnService implements IMalAutoReturnService{
    
    /**
     * Keys of the map built by collectKeyInfo, compared with entryentity.purtype.checktype;
     * pushReturn pushes only groups under these two keys, so rows of any other check type are
     * grouped but never pushed.
     */
    private static final String RECEIPTRETURN = "1";
    private static final String INSTOCKRETURN = "2";
    /**
     * Joins warehouse id and location id into one map value; receiptInstockReturn splits on the
     * same separator, so the two must stay in step.
     */
    private static final String PARTITION = "_";

    
    private Log log = LogFactory.getLog(getClass().getName());

    /**
     * Runs "updatesrvschedule" on mal_returnreq for all matching ids in one call, with ishasright
     * true and isStrict false; returns without calling the operation when no request matches.
     */
    @Override
    public void updateShcdule() {
        List<Long> returnreqIds = queryNeedUpdateReturnReq();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        if (returnreqIds.isEmpty()) {
            return;
        }
        OperationServiceHelper.executeOperate("updatesrvschedule", "mal_returnreq", returnreqIds.toArray(new Object[0]), option);
    }

    /**
     * 获取需要更新的退货申请单。
     * @return
     */
    public List<Long> queryNeedUpdateReturnReq() {
        List<Long> returnReqIds = new ArrayList<>();
        // Picks requests still to be confirmed, on the listed platforms, with billstatus "C";
        // returns an empty list when none match.
        QFilter cfmstatusFilter = new QFilter("cfmstatus", QCP.equals, ReturnStatusEnum.TO_BE_CONFIRM.getVal());
        Set<String> platformSet = new HashSet<>(16);
        platformSet.add(EcPlatformEnum.ECPLATFORM_JD.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_JDPRO.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_DL.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_XY.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_CG.getVal());
        QFilter platformFilter = new QFilter("platform", QCP.in, platformSet);
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter[] filters = new QFilter[] {cfmstatusFilter, platformFilter, billstatusFilter};
        // The DataSet is closed in finally so the cursor is released even if reading a row throws.
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "mal_returnreq", "id", filters, null);
        try {
            ds.forEach(row -> {
                returnReqIds.add(row.getLong("id"));
            });

        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return returnReqIds;
    }

    @Override
    public void autoPushReturn() {
        DynamicObjectCollection needPushReturnReqCol = queryNeedPushReturnReqCol();
        if (needPushReturnReqCol.isEmpty()) {
            return;
        }
        pushReturn(needPushReturnReqCol);

    }

    /**
     * 先收后退及入库退货。
     * @param needPushReturnReqCol
     */
    public void pushReturn(DynamicObjectCollection needPushReturnReqCol) {
        // 根据单据类型区分退货单，先收后退对应的是收货单；入库退货对应的是入库单。
        Map<String, Map<Long, List<Long>>> targetkeySrcidSrcentryidMap = collectKeyInfo(needPushReturnReqCol);
        // Built once for the whole collection, so receipt-first and inbound returns look up the
        // same warehouse/location data.
        Map<String, String> poentryidWarehouseLocationMap = getPoentryidWarehouseLocationMap(needPushReturnReqCol);
        // 先收后退。
        Map<Long, List<Long>> receiptReturnIdMap = targetkeySrcidSrcentryidMap.get(RECEIPTRETURN);
        if (receiptReturnIdMap != null) {
            // Receipt-first returns are pushed before inbound returns; a failure in one request is
            // caught per request and does not stop the other group.
            receiptInstockReturn(receiptReturnIdMap, poentryidWarehouseLocationMap, "im_purreceivebill");
        }
        // 入库退货。
        Map<Long, List<Long>> instockReturnIdMap = targetkeySrcidSrcentryidMap.get(INSTOCKRETURN);
        if (instockReturnIdMap != null) {
            receiptInstockReturn(instockReturnIdMap, poentryidWarehouseLocationMap, "im_purinbill");
        }
    }


    /**
     * 获取原订单行ID对应的采购订单收货及入库的仓库、仓位。
     * @param needPushReturnReqCol
     * @return
     */
    public Map<String, String> getPoentryidWarehouseLocationMap(DynamicObjectCollection needPushReturnReqCol) {
        // Looks up receipt bills first, then inbound bills, for every purchase order entry
        // referenced by the request entries; returns an empty map for null or empty input.
        Map<String, String> poentryidWarehouseLocationMap = new HashMap<>();
        if (needPushReturnReqCol == null || needPushReturnReqCol.isEmpty()) {
            return poentryidWarehouseLocationMap;
        }
        List<Long> poentryidList = new ArrayList<>();
        needPushReturnReqCol.forEach(needPushReturnReq -> {
            poentryidList.add(needPushReturnReq.getLong("entryentity.poentryid"));
        });
        if (poentryidList.isEmpty()) {
            return poentryidWarehouseLocationMap;
        }
        QFilter[] filters = new QFilter[]{new QFilter("billentry.mainbillentryid", QCP.in, poentryidList)};
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill", "billentry.mainbillentryid,billentry.warehouse.id,billentry.location.id", filters, null);
        try {
            ds.forEach(row -> {
                // Keys are the purchase order entry id as a string; receiptInstockReturn looks them up
                // with the target entry's mainbillentryid string, so both sides must use the same text
                // form. Values read "warehouse_location", e.g. "1001_2002".
                poentryidWarehouseLocationMap.put(row.getString("billentry.mainbillentryid"), row.getString("billentry.warehouse.id") + PARTITION + row.getString("billentry.location.id"));
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Reuses the same filter on inbound bills; because put replaces earlier values, an inbound
        // entry overrides a receipt entry for the same order line, e.g. receipt "1001_2002" then
        // inbound "1001_3003" leaves "1001_3003".
        DataSet ds1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill", "billentry.mainbillentryid,billentry.warehouse.id,billentry.location.id", filters, null);
        try {
            ds1.forEach(row -> {
                poentryidWarehouseLocationMap.put(row.getString("billentry.mainbillentryid"), row.getString("billentry.warehouse.id") + PARTITION + row.getString("billentry.location.id"));
            });
        } finally {
            if (ds1 != null) {
                ds1.close();
            }
        }
        return poentryidWarehouseLocationMap;
    }


    /**
     * 自动生成收货、入库的红字单
     * @param targets
     */
    public void saveSubmitAndAudit(List<DynamicObject> targets, String entityKey) {
        // WF false is set in addition to the flags used elsewhere; the same option object is
        // passed to every step, including the rollback calls.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("WF", String.valueOf(false));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityKey, targets.toArray(new DynamicObject[0]), option);
        if (saveResult.isSuccess()) {
            // Only the primary keys that saved successfully go on to submit, and only those that
            // submitted go on to audit.
            List<Object> pks = saveResult.getSuccessPkIds();
            try {
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityKey, pks.toArray(new Object[0]), option);
                if (submitResult.isSuccess()) {
                    pks = submitResult.getSuccessPkIds();
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", entityKey, pks.toArray(new Object[0]), option);
                    // An audit failure is only logged; the bills remain saved and submitted, with
                    // no rollback.
                    if (!auditResult.isSuccess()) {
                        log.info(entityKey + "审核失败" + auditResult.getMessage() + ":"
                                + auditResult.getAllErrorOrValidateInfo());
                    }
                    log.info("@@pks" + pks + "自动生成"+entityKey + "单成功");
                } else {
                    log.info(entityKey + "提交失败" + submitResult.getMessage() + ":"
                            + submitResult.getAllErrorOrValidateInfo());
                    // 持久层的操作难免有失败的情况，反提交已提交的单据，删除掉已保存的数据。
                    OperationServiceHelper.executeOperate("unsubmit", entityKey, submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                    // pks still holds the save result here because it is reassigned only on submit
                    // success, so every bill saved in this call is deleted, not just the submitted
                    // ones.
                    OperationServiceHelper.executeOperate("delete", entityKey, pks.toArray(new Object[0]), option);
                }
            } catch (Exception e) {
                // Exceptions from submit, audit or rollback are logged and swallowed, so the
                // caller keeps pushing the remaining requests.
                log.error("@@自动退货失败：" + ExceptionUtil.getStackTrace(e));
            }

        } else {
            // On save failure nothing is submitted and nothing needs deleting; the reason is only
            // logged.
            log.info(entityKey + "保存失败" + saveResult.getMessage() + ":" + saveResult.getAllErrorOrValidateInfo());
        }
    }


    /**
     * 回滚，即删除，前提条件是所有参数中的pk都有相对应的单据。
     * @param pks
     */
    public void rollBack(List<Object> pks, String entityKey) {
        // Unsubmits and then deletes the same keys in that order, since a submitted bill is first
        // brought back before deletion; both calls share ishasright true and isStrict false.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationServiceHelper.executeOperate("unsubmit", entityKey, pks.toArray(new Object[0]), option);
        OperationServiceHelper.executeOperate("delete", entityKey, pks.toArray(new Object[0]), option);
    }

    /**
     * 自动生成收货、入库的红字单。
     * @param returnIdMap
     */
    protected void receiptInstockReturn(Map<Long, List<Long>> returnIdMap, Map<String, String> poentryidWarehouseLocationMap, String entityKey) {
        // Each request id is pushed separately with its own entry list, and any exception is
        // caught per request at the end of the loop body.
        returnIdMap.forEach((id, entryidList) -> {
            try {
             // Pushes the request's selected entries into the target entity's "billentry"; the
             // callback gets the generated targets, edits them, and saves them before the next
             // request is handled.
             BOTPUtil.pushBill("mal_returnreq", entityKey, id, new ArrayList<>(entryidList), "billentry", targets -> {
                    targets.forEach(target -> {
                        DynamicObjectCollection billentryCol = target.getDynamicObjectCollection("billentry");
                        // A one-element array is used because the lambda cannot reassign a local
                        // int; the counter restarts at 1 for each target and grows only for
                        // entries that found a warehouse, e.g. entries A (found), B (not found), C
                        // (found) get lot numbers 1, none, 2.
                        int[] lotnumber = {1};
                        billentryCol.forEach(billentry -> {
                            // Read as a string so it matches the string keys of
                            // poentryidWarehouseLocationMap.
                            String poentryid = billentry.getString("mainbillentryid");
                            String warehouseLocation = poentryidWarehouseLocationMap.get(poentryid);
                            if (StringUtils.isNotEmpty(warehouseLocation)) {
                                // Splitting "1001_2002" on "_" gives "1001" as warehouse id and
                                // "2002" as location id.
                                String warehouseId = warehouseLocation.split(PARTITION)[0];
                                String locationId = warehouseLocation.split(PARTITION)[1];
                                billentry.set("warehouse_id", warehouseId);
                                billentry.set("location_id", locationId);
                                billentry.set("lotnumber",lotnumber[0]++);
                            }
                        });
                    });
                    saveSubmitAndAudit(targets, entityKey);
                });
            } catch (Exception e) {
                log.info("自动生成红字收货、入库失败。id:" + id + ",entryidList" + entryidList + ExceptionUtil.getStackTrace(e));
            }


        });
    }

    /**
     * 收集收货/入库单所需要的id。
     * @param needPushReturnReqCol
     * @return
     */
    public Map<String, Map<Long, List<Long>>> collectKeyInfo(DynamicObjectCollection needPushReturnReqCol) {
        // Each row is one request entry, so a request with several entries appears several times;
        // they are grouped by check type, then by request id, e.g. rows (10, entry 11, "1"), (10,
        // 12, "1"), (20, 21, "2") give {"1": {10: [11, 12]}, "2": {20: [21]}}.
        Map<String, Map<Long, List<Long>>> targetkeySrcidSrcentryidMap = new HashMap<>();
        for (DynamicObject needPushReturnReq : needPushReturnReqCol) {
            String purtype = needPushReturnReq.getString("entryentity.purtype.checktype");
            Map<Long, List<Long>> srcidSrcentryidMap = targetkeySrcidSrcentryidMap.get(purtype);
            Long entryid = needPushReturnReq.getLong("entryentity.id");
            Long id = needPushReturnReq.getLong("id");
            // The first row of a check type creates its inner map; later rows add to it through
            // computeIfAbsent, keeping duplicate entry ids if they occur.
            if (srcidSrcentryidMap == null) {
                srcidSrcentryidMap = new HashMap<>();
                List<Long> srcentryidList = new ArrayList<>();
                srcentryidList.add(entryid);
                srcidSrcentryidMap.put(id, srcentryidList);
                targetkeySrcidSrcentryidMap.put(purtype, srcidSrcentryidMap);
            } else {
                srcidSrcentryidMap.computeIfAbsent(id, key -> new ArrayList<>());
                srcidSrcentryidMap.get(id).add(entryid);
            }
        }
        return targetkeySrcidSrcentryidMap;
    }

    /**
     * 获取需要自动推单的退货申请单分录。
     * @return
     */
    public DynamicObjectCollection queryNeedPushReturnReqCol() {
        // Queries only when getFilters yields at least one filter; otherwise an empty collection
        // is returned.
        List<QFilter> filters =getFilters();
        String selectFields = getSelectFields();
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (filters.size() > 0) {
            result =  QueryServiceHelper.query("mal_returnreq", selectFields, filters.toArray(new QFilter[0]), null);
            // Drops every entry row whose request BFTrackerServiceHelper.isPush reports for
            // mal_returnreq, so requests it reports as pushed are not pushed again; the check runs
            // once per row, not once per request.
            result.removeIf(dyn -> BFTrackerServiceHelper.isPush("mal_returnreq", dyn.getLong("id")));
        }
        return result;
    }

    /**
     * Field list with flattened entry fields, shared by queryNeedPushReturnReqCol and
     * queryRelatedMalOrder; collectKeyInfo and getPoentryidWarehouseLocationMap read fields by
     * these names.
     */
    public String getSelectFields() {
        return "id,cfmstatus,platform,billstatus,entryentity.id,entryentity.returntype,entryentity.poentryid,entryentity.purtype.checktype,entryentity.srcbilltype,entryentity.srcbillid,entryentity.srcentryid";
    }

    /**
     * Requires all of: confirmed, one of the six platforms, billstatus "C", an entry return type
     * among the three listed after-sale types, and an after-sale step matching one of five labels.
     */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>();
        QFilter cfmstatusFilter = new QFilter("cfmstatus", QCP.equals, ReturnStatusEnum.CONFIRMED.getVal());
        Set<String> platformSet = new HashSet<>(16);
        platformSet.add(EcPlatformEnum.ECPLATFORM_JD.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_JDPRO.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_DL.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_XY.getVal());
        platformSet.add(EcPlatformEnum.ECPLATFORM_CG.getVal());
        QFilter platformFilter = new QFilter("platform", QCP.in, platformSet);
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        List<String> aftersaleTypeList = new ArrayList<>();
        aftersaleTypeList.add(String.valueOf(AfterSaleServiceTypeEnum.JD_RETURN.getVal()));
        aftersaleTypeList.add(String.valueOf(AfterSaleServiceTypeEnum.RETURN.getVal()));
        aftersaleTypeList.add(String.valueOf(AfterSaleServiceTypeEnum.CG_RETURN.getVal()));
        QFilter returntypeFilter = new QFilter("entryentity.returntype", QCP.in, aftersaleTypeList);
        // The step is compared with the strings ResManager.loadKDString returns for these resource
        // keys, so a stored step matches only if it equals one of those loaded texts exactly.
        QFilter asStepFilter = new QFilter("aftersaleentry.afservicebill.afsservicestep", QCP.equals, ResManager.loadKDString("完成", "MalAutoReturnService_0", "scm-mal-common"))
                .or("aftersaleentry.afservicebill.afsservicestep", QCP.equals,ResManager.loadKDString("已完成", "MalAutoReturnService_1", "scm-mal-common"))
                .or("aftersaleentry.afservicebill.afsservicestep", QCP.equals,ResManager.loadKDString("退货成功", "MalAutoReturnService_2", "scm-mal-common"))
                .or("aftersaleentry.afservicebill.afsservicestep", QCP.equals,ResManager.loadKDString("退款完成/换货已收货。", "MalAutoReturnService_3", "scm-mal-common"))
                .or("aftersaleentry.afservicebill.afsservicestep", QCP.equals, ResManager.loadKDString("审核通过", "MalAutoReturnService_4", "scm-mal-common"));
        filters.add(cfmstatusFilter);
        filters.add(platformFilter);
        filters.add(billstatusFilter);
        filters.add(returntypeFilter);
        filters.add(asStepFilter);
        return filters;
    }


    /**
     * Reads the request's entries, parses each non-empty srcentryid as a long, and returns the
     * matching mal_order entries with their summed receipt and inbound quantities; a non-numeric
     * srcentryid makes Long.parseLong throw.
     */
    public DynamicObjectCollection queryRelatedMalOrder(Long id) {
        DynamicObjectCollection malReturnReqDynCol = QueryServiceHelper.query("mal_returnreq", getSelectFields(), new QFilter[]{new QFilter("id", QCP.equals, id)}, null);
        List<Long> malOrderEntryIdList = new ArrayList<>();
        for (DynamicObject malReturnReq : malReturnReqDynCol) {
            String malOrderEntryId = malReturnReq.getString("entryentity.srcentryid");
            if (StringUtils.isNotEmpty(malOrderEntryId)) {
                malOrderEntryIdList.add(Long.parseLong(malOrderEntryId));
            }
        }

        // Returns an empty collection when no entry has a source entry id, so mal_order is not
        // queried.
        if (malOrderEntryIdList.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("mal_order", "billno,entryentity.seq,entryentity.id,entryentity.sumreceiptqty,entryentity.suminstockqty", new QFilter[]{new QFilter("entryentity.id", QCP.in, malOrderEntryIdList)});
    }
}
