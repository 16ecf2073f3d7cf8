// Stand-in for the kd.bos platform's scheduler: saves sample bills, runs the mall's automatic return
// jobs through IMalAutoReturnService as the scheduler does, and prints the red bills that result.
package kd.bos.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.mal.common.aftersale.impl.MalAutoReturnService;
import kd.scm.mal.common.aftersale.IMalAutoReturnService;

public class SchedulerExample {

    public static void main(String[] args) {
        DynamicObject order = obj("billno", "MO-001");
        order.getDynamicObjectCollection("entryentity").add(obj("seq", 1, "sumreceiptqty", 2, "suminstockqty", 0));
        long orderEntryId = audited("mal_order", order).getDynamicObjectCollection("entryentity").get(0).getLong("id");
        DynamicObject receipt = obj("billno", "RC-001");
        receipt.getDynamicObjectCollection("billentry").add(obj("mainbillentryid", 5001L, "warehouse_id", 1001L, "location_id", 2001L));
        audited("im_purreceivebill", receipt);
        DynamicObject inbill = obj("billno", "IN-001");
        inbill.getDynamicObjectCollection("billentry").add(obj("mainbillentryid", 5002L, "warehouse_id", 1002L, "location_id", 2002L));
        audited("im_purinbill", inbill);
        audited("mal_returnreq", returnReq(ReturnStatusEnum.CONFIRMED, "1", 5001L, orderEntryId));
        audited("mal_returnreq", returnReq(ReturnStatusEnum.CONFIRMED, "2", 5002L, orderEntryId));
        audited("mal_returnreq", returnReq(ReturnStatusEnum.TO_BE_CONFIRM, "1", 5001L, orderEntryId));

        IMalAutoReturnService service = new MalAutoReturnService();
        service.updateShcdule();
        service.autoPushReturn();
        for (String entity : new String[] {"im_purreceivebill", "im_purinbill"}) {
            QueryServiceHelper.query(entity, "id,billstatus,billentry.mainbillentryid,billentry.warehouse.id,billentry.location.id,billentry.lotnumber,billentry.srcbillid",
                    new QFilter[] {new QFilter("billentry.srcbillentity", QCP.equals, "mal_returnreq")})
                    .forEach(row -> System.out.println(entity + " id " + row.get("id") + " status " + row.get("billstatus")
                            + ": mainbillentryid " + row.get("billentry.mainbillentryid") + ", warehouse " + row.get("billentry.warehouse.id")
                            + ", location " + row.get("billentry.location.id") + ", lot " + row.get("billentry.lotnumber")
                            + ", from mal_returnreq " + row.get("billentry.srcbillid")));
        }
    }

    private static DynamicObject returnReq(ReturnStatusEnum status, String checktype, long poentryid, long orderEntryId) {
        DynamicObject req = obj("cfmstatus", status.getVal(), "platform", EcPlatformEnum.ECPLATFORM_JD.getVal());
        req.getDynamicObjectCollection("entryentity").add(obj("purtype", obj("checktype", checktype), "poentryid", poentryid,
                "returntype", String.valueOf(AfterSaleServiceTypeEnum.RETURN.getVal()), "srcentryid", String.valueOf(orderEntryId)));
        req.getDynamicObjectCollection("aftersaleentry").add(obj("afservicebill", obj("afsservicestep", "完成")));
        return req;
    }

    private static DynamicObject obj(Object... namesAndValues) {
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    /** Saves, submits and audits the bill through the platform's operations. */
    private static DynamicObject audited(String entity, DynamicObject bill) {
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill}, null);
        OperationServiceHelper.executeOperate("submit", entity, new Object[] {bill.get("id")}, null);
        OperationServiceHelper.executeOperate("audit", entity, new Object[] {bill.get("id")}, null);
        return bill;
    }
}
