/*
 * Exercises MalAutoReturnService against the bills held in OperationServiceHelper.STORE. The
 * helpers save return requests and stock bills and take them through the save, submit and audit
 * operations; each test then calls one service method and reads the results back through
 * QueryServiceHelper. pushed() flattens every bill row pushed from mal_returnreq into one string,
 * so a whole expected outcome fits in one assertEquals. Ids come from a counter that keeps
 * growing, so assertions use the ids the helpers return rather than literals.
 */
package kd.scm.mal.common.aftersale.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.enums.ReturnStatusEnum;

class MalAutoReturnServiceTest {
    /**
     * The codes as the service compares them. The return type is the int code turned into text,
     * because entries store returntype as a string.
     */
    private static final String CONFIRMED = ReturnStatusEnum.CONFIRMED.getVal();
    private static final String JD = EcPlatformEnum.ECPLATFORM_JD.getVal();
    private static final String RETURN = String.valueOf(AfterSaleServiceTypeEnum.RETURN.getVal());
    private static final String FIELDS = "id,billstatus,billentry.mainbillentryid,billentry.warehouse.id,billentry.location.id,billentry.lotnumber,billentry.srcbillid";

    private final MalAutoReturnService service = new MalAutoReturnService();

    @BeforeEach
    void emptyStore() {
        // STORE is static, so without this clearing, bills from an earlier test would match later
        // queries and would count as already pushed.
        OperationServiceHelper.STORE.clear();
    }

    @Test
    void updateShcduleRefreshesAuditedRequestsToBeConfirmedOnListedPlatforms() {
        // Only this request meets every condition: audited, waiting for confirmation and on JD.
        // Each request below breaks exactly one: submitted but not audited, an unlisted platform,
        // already confirmed.
        long waiting = request(ReturnStatusEnum.TO_BE_CONFIRM.getVal(), JD, "完成", "audit", entry("1", 5001L, RETURN));
        request(ReturnStatusEnum.TO_BE_CONFIRM.getVal(), JD, "完成", "submit", entry("1", 5001L, RETURN));
        request(ReturnStatusEnum.TO_BE_CONFIRM.getVal(), "other", "完成", "audit", entry("1", 5001L, RETURN));
        request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, RETURN));

        assertEquals(List.of(waiting), service.queryNeedUpdateReturnReq());
        // No assertion follows, so this call only has to complete without throwing.
        service.updateShcdule();
    }

    @Test
    void autoPushReturnCreatesAuditedRedReceiptAndInboundBillsOnce() {
        stockBill("im_purreceivebill", 5001L, 1001L, 2001L);
        stockBill("im_purinbill", 5002L, 1002L, 2002L);
        // The check type picks the target. The checktype 1 entry is expected in a red receipt
        // bill, the checktype 2 entry in a red inbound bill; the two requests also use different
        // finished steps.
        long receiptReturn = request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, RETURN));
        long instockReturn = request(CONFIRMED, JD, "退货成功", "audit", entry("2", 5002L, RETURN));

        service.autoPushReturn();
        // Called a second time so the assertions show that a request already pushed is not pushed
        // again: each list below holds one row, not two.
        service.autoPushReturn();

        // C is audited status; 5001 is the PO entry; 1001 and 2001 are the receipt's warehouse and
        // location; 1 is the first lot number; the last part is the source request id.
        assertEquals(List.of("C 5001 1001 2001 1 " + receiptReturn), pushed("im_purreceivebill"));
        assertEquals(List.of("C 5002 1002 2002 1 " + instockReturn), pushed("im_purinbill"));
    }

    @Test
    void rollBackRemovesSavedAndSubmittedBillsAndLeavesAuditedOnes() {
        // The three requests stop at status A, B and C. rollBack is expected to remove the first
        // two and keep the audited one.
        long saved = request(CONFIRMED, JD, "完成", "save");
        long submitted = request(CONFIRMED, JD, "完成", "submit");
        long audited = request(CONFIRMED, JD, "完成", "audit");

        service.rollBack(List.of(saved, submitted, audited), "mal_returnreq");

        assertEquals(List.of(audited), ids(QueryServiceHelper.query("mal_returnreq", "id", new QFilter[0])));
    }

    @Test
    void aFailedSubmitUnsubmitsAndDeletesTheBillsThatWereSubmitted() {
        DynamicObject submits = new DynamicObject();
        // submits has no billstatus, so save gives it A and submit then passes. failsSubmit
        // already holds B, and submit needs A, so it fails.
        DynamicObject failsSubmit = obj("billstatus", "B");

        service.saveSubmitAndAudit(List.of(submits, failsSubmit), "im_purreceivebill");

        // Only failsSubmit, which received its id from the save, is left. The bill that was
        // submitted is expected to be unsubmitted back to A and then deleted, since delete needs
        // A.
        assertEquals(List.of(failsSubmit.getLong("id")), ids(QueryServiceHelper.query("im_purreceivebill", "id", new QFilter[0])));
    }

    @Test
    void queryRelatedMalOrderFindsTheOrderEntriesBehindTheRequest() {
        DynamicObject order = obj("billno", "MO-1");
        order.getDynamicObjectCollection("entryentity").add(obj("seq", 1, "sumreceiptqty", 3, "suminstockqty", 2));
        order.getDynamicObjectCollection("entryentity").add(obj("seq", 2, "sumreceiptqty", 5, "suminstockqty", 5));
        OperationServiceHelper.executeOperate("save", "mal_order", new DynamicObject[] {order}, null);
        DynamicObject related = entry("1", 5001L, RETURN);
        // Only this entry links to an order entry, through that entry's id as text. The second
        // entry of withSource has no link, so exactly one row is expected.
        related.set("srcentryid", order.getDynamicObjectCollection("entryentity").get(0).getString("id"));
        long withSource = request(CONFIRMED, JD, "完成", "audit", related, entry("1", 5002L, RETURN));
        long withoutSource = request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, RETURN));

        DynamicObjectCollection entries = service.queryRelatedMalOrder(withSource);

        assertEquals(1, entries.size());
        DynamicObject entry = entries.get(0);
        assertEquals("MO-1 1 3 2", entry.get("billno") + " " + entry.get("entryentity.seq") + " "
                + entry.get("entryentity.sumreceiptqty") + " " + entry.get("entryentity.suminstockqty"));
        // A request none of whose entries has a srcentryid gives an empty collection, not null.
        assertTrue(service.queryRelatedMalOrder(withoutSource).isEmpty());
    }

    @Test
    void onlyConfirmedAuditedReturnsOnListedPlatformsWithAFinishedStepArePushed() {
        // This one uses a different finished step from the others. Each request after it breaks
        // one condition: not confirmed, an unlisted platform, an unfinished step, and a returntype
        // matching no AfterSaleServiceTypeEnum value.
        long pushable = request(CONFIRMED, JD, "审核通过", "audit", entry("1", 5001L, RETURN));
        request(ReturnStatusEnum.TO_BE_CONFIRM.getVal(), JD, "完成", "audit", entry("1", 5001L, RETURN));
        request(CONFIRMED, "other", "完成", "audit", entry("1", 5001L, RETURN));
        request(CONFIRMED, JD, "处理中", "audit", entry("1", 5001L, RETURN));
        request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, "99"));

        // ids() collapses rows, because queries give one row per entry row.
        assertEquals(List.of(pushable), ids(service.queryNeedPushReturnReqCol()));
    }

    @Test
    void collectKeyInfoKeepsTheEntriesOfOneRequestInOneListUnderTheirCheckType() {
        // Flat query rows, one per entry. Request 1 has entries with check types 1 and 2, so its
        // ids split across both outer keys: 11 and 12 under "1", 13 under "2". Entry order within
        // a request is kept.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(obj("id", 1L, "entryentity.id", 11L, "entryentity.purtype.checktype", "1"));
        rows.add(obj("id", 2L, "entryentity.id", 21L, "entryentity.purtype.checktype", "1"));
        rows.add(obj("id", 1L, "entryentity.id", 12L, "entryentity.purtype.checktype", "1"));
        rows.add(obj("id", 1L, "entryentity.id", 13L, "entryentity.purtype.checktype", "2"));

        assertEquals(Map.of("1", Map.of(1L, List.of(11L, 12L), 2L, List.of(21L)), "2", Map.of(1L, List.of(13L))),
                service.collectKeyInfo(rows));
    }

    @Test
    void inboundBillWarehouseReplacesTheReceiptsForTheSamePoEntry() {
        stockBill("im_purreceivebill", 5001L, 1001L, 2001L);
        stockBill("im_purinbill", 5001L, 1002L, 2002L);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(obj("entryentity.poentryid", 5001L));

        // Both bills cover PO entry 5001, and the inbound bill's 1002_2002 wins over the receipt's
        // 1001_2001. The key is the PO entry id as text, and the value is warehouse and location
        // joined by an underscore.
        assertEquals(Map.of("5001", "1002_2002"), service.getPoentryidWarehouseLocationMap(rows));
    }

    @Test
    void lotNumbersAdvanceOnlyForEntriesWithAWarehouse() {
        stockBill("im_purreceivebill", 5001L, 1001L, 2001L);
        stockBill("im_purreceivebill", 5003L, 1003L, 2003L);
        long id = request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, RETURN), entry("1", 5002L, RETURN), entry("1", 5003L, RETURN));

        service.autoPushReturn();

        // No stock bill covers 5002, so its warehouse and location read as 0, and it gets no lot.
        // The counter skips it, so 5003 gets lot 2 rather than 3.
        assertEquals(List.of("C 5001 1001 2001 1 " + id, "C 5002 0 0 null " + id, "C 5003 1003 2003 2 " + id), pushed("im_purreceivebill"));
    }

    @Test
    void aRequestWhosePushedBillWasDeletedIsPushedAgain() {
        long id = request(CONFIRMED, JD, "完成", "audit", entry("1", 5001L, RETURN));
        DynamicObject earlier = new DynamicObject();
        // A stored row whose srcbillentity and srcbillid name the request makes the request count
        // as already pushed.
        earlier.getDynamicObjectCollection("billentry").add(obj("srcbillentity", "mal_returnreq", "srcbillid", id));
        OperationServiceHelper.executeOperate("save", "im_purreceivebill", new DynamicObject[] {earlier}, null);
        assertTrue(service.queryNeedPushReturnReqCol().isEmpty());

        // The earlier bill was only saved, at status A, so rollBack can delete it. Once it is
        // gone, the request qualifies for pushing again.
        service.rollBack(List.of(earlier.get("id")), "im_purreceivebill");

        assertEquals(List.of(id), ids(service.queryNeedPushReturnReqCol()));
    }

    private static DynamicObject obj(Object... namesAndValues) {
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Takes names and values in turns. An odd count throws ArrayIndexOutOfBoundsException
            // at the last name.
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject entry(String checktype, long poentryid, String returntype) {
        // purtype is a nested object, so paths such as entryentity.purtype.checktype resolve
        // through it.
        return obj("purtype", obj("checktype", checktype), "poentryid", poentryid, "returntype", returntype);
    }

    /** Saves a return request and takes it through the operations up to the last one given. */
    private static long request(String cfmstatus, String platform, String step, String lastOperation, DynamicObject... entries) {
        DynamicObject req = obj("cfmstatus", cfmstatus, "platform", platform);
        req.getDynamicObjectCollection("entryentity").addAll(List.of(entries));
        // One after-sale row whose referenced service bill holds the step text that the service
        // filters on.
        req.getDynamicObjectCollection("aftersaleentry").add(obj("afservicebill", obj("afsservicestep", step)));
        return operate("mal_returnreq", req, lastOperation);
    }

    private static long stockBill(String entity, long poentryid, long warehouse, long location) {
        DynamicObject bill = new DynamicObject();
        // Warehouse and location are set as _id values. Queries read these back for
        // billentry.warehouse.id and billentry.location.id.
        bill.getDynamicObjectCollection("billentry").add(obj("mainbillentryid", poentryid, "warehouse_id", warehouse, "location_id", location));
        return operate(entity, bill, "audit");
    }

    private static long operate(String entity, DynamicObject bill, String lastOperation) {
        List<String> operations = List.of("save", "submit", "audit");
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill}, null);
        // The sublist takes the operations after save, up to and including lastOperation: "save"
        // gives none, "submit" gives submit, "audit" gives submit then audit. An unknown name has
        // index -1, so subList(1, 0) throws IllegalArgumentException.
        for (String operation : operations.subList(1, operations.indexOf(lastOperation) + 1)) {
            OperationServiceHelper.executeOperate(operation, entity, new Object[] {bill.get("id")}, null);
        }
        return bill.getLong("id");
    }

    /** The rows of the bills pushed from return requests: status, PO entry, warehouse, location, lot, source. */
    private static List<String> pushed(String entity) {
        List<String> rows = new ArrayList<>();
        // The filter on srcbillentity leaves out the stock bills that stockBill saves, since their
        // rows lack that field.
        QueryServiceHelper.query(entity, FIELDS, new QFilter[] {new QFilter("billentry.srcbillentity", QCP.equals, "mal_returnreq")})
                .forEach(row -> rows.add(row.get("billstatus") + " " + row.get("billentry.mainbillentryid") + " " + row.get("billentry.warehouse.id")
                        + " " + row.get("billentry.location.id") + " " + row.get("billentry.lotnumber") + " " + row.get("billentry.srcbillid")));
        return rows;
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        // distinct keeps the first-seen order, so a request with several entry rows appears once.
        return rows.stream().map(row -> row.getLong("id")).distinct().toList();
    }
}
