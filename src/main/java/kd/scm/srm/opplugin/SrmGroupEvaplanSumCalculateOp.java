/*
 * Calculates a group evaluation plan's combined supplier scores and saves one group score report
 * per supplier, category, material and scheme combination. getScoreRpt gathers the status-G score
 * reports of the plan's evaluation plans that are not in status Z. getEvaDimension groups those
 * reports into keys. Either the arithmetic-average path or the organisation-weighted path turns
 * each group's sumscore values into one score. createGroupEvaScorerpt then saves the report, maps
 * the score to a grade and may push that grade to the supplier grade service; after each report
 * the plan's compsumcalculate flag is set and the plan saved.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * @Description 集团评估计划中计算操作，读取对应供应商绩效评价结果的总得分再根据机构的权重与评分等级的划分计算出该供应商的综合得分以及综合得分的等级评分
 */
public final class SrmGroupEvaplanSumCalculateOp extends AbstractOperationServicePlugIn {
    /**
     * 日志对象
     */
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Fields read from the plan: entryentity1 supplies the organisation weights, while avgcal,
        // terminatecaltype, type, grade, groupgrade and scheme steer the calculation and the
        // report.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("finishdate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("grade");
        e.getFieldKeys().add("compsumcalculate");
        e.getFieldKeys().add("avgcal");
        e.getFieldKeys().add("evaorg");
        e.getFieldKeys().add("orgweight");
        e.getFieldKeys().add("category");
        e.getFieldKeys().add("terminatecaltype");
        e.getFieldKeys().add("entryentity1.evaorg");
        e.getFieldKeys().add("entryentity1.evaperson");
        e.getFieldKeys().add("entryentity1.orgweight");
        e.getFieldKeys().add("entryentity.supplier");
        e.getFieldKeys().add("subentryentity.material");
        e.getFieldKeys().add("groupgrade");
        e.getFieldKeys().add("type");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first selected plan is calculated.
        DynamicObject curGroupEvaPlan = dataEntities[0];
        // avgcal chooses between a plain average of the reports and a sum weighted by each
        // organisation's orgweight.
        boolean avgcal = curGroupEvaPlan.getBoolean("avgcal");
        //若设置为算术平均
        if (avgcal) {
            avgCalScoreAndCreateGroupRpt(curGroupEvaPlan);
        }//若设置为机构赋权
        else {
            orgWeightCalScoreAndCreateGroupRpt(curGroupEvaPlan);
        }
    }

    /**
     * @param curGroupEvaPlan 当前集团评估计划对象
     *@Description 计算逻辑为：（各机构平均分为该供应商的总得分）算术平均;并生成集团评估报告
     */
    private void avgCalScoreAndCreateGroupRpt(DynamicObject curGroupEvaPlan) {
        //获取集团编码id
        long groupevaplanId = curGroupEvaPlan.getLong("id");
        String type = curGroupEvaPlan.getString("type");
        DynamicObjectCollection srm_scorerpt = getScoreRpt(groupevaplanId);
        Set<String> evaDimension = getEvaDimension(srm_scorerpt);
        for (String dimension : evaDimension) {
            // The key was built from the supplier, category, material and scheme ids in that
            // order, so split positions 0 to 3 follow the same order.
            String[] split = dimension.split("-");
            long supplierId = Long.parseLong(split[0]);
            long categoryId = Long.parseLong(split[1]);
            long materialId = Long.parseLong(split[2]);
            long schemeId = Long.parseLong(split[3]);
            BigDecimal score = new BigDecimal("0");
            Set<Long> scorerptIds = new HashSet<>(16);
            int evaOrgSum = 0;
            for (DynamicObject scorerpt : srm_scorerpt) {
                long supplier = scorerpt.getLong("supplier");
                long category = scorerpt.getLong("category");
                long material = scorerpt.getLong("material");
                long scheme = scorerpt.getLong("scheme");
                // Every report is scanned for each key, and a report contributes only when all
                // four ids match.
                if (supplier == supplierId && category == categoryId && material == materialId && scheme == schemeId) {
                    long scorerptId = scorerpt.getLong("id");
                    scorerptIds.add(scorerptId);
                    BigDecimal sumscore = scorerpt.getBigDecimal("sumscore");
                    score = score.add(sumscore);
                    evaOrgSum++;
                }
            }
            // evaOrgSum is at least one because every key comes from some report. Example: sums
            // 80, 81 and 81 give 242 / 3 = 80.666..., which rounds to two places as 80.67.
            score = score.divide(new BigDecimal(evaOrgSum), 2, BigDecimal.ROUND_HALF_DOWN);
            //生成绩效评价报告
            createGroupEvaScorerpt(scorerptIds,curGroupEvaPlan,type,score,supplierId,categoryId,materialId);
            //修改集团计算标识为 是
            curGroupEvaPlan.set("compsumcalculate","1");
            SaveServiceHelper.save(new DynamicObject[]{curGroupEvaPlan});
        }
    }

    /**
     * @param curGroupEvaPlan 当前集团评估计划对象
     *@Description 计算逻辑为：（各机构总得分*参评机构对应的权重）机构赋权;并生成集团评估报告
     */
    private void orgWeightCalScoreAndCreateGroupRpt(DynamicObject curGroupEvaPlan) {
        //获取集团编码id
        long groupevaplanId = curGroupEvaPlan.getLong("id");
        String type = curGroupEvaPlan.getString("type");
        //终止评价的机构权重计算方法
        String terminatecaltype = curGroupEvaPlan.getString("terminatecaltype");
        //获取权重分配机构列表
        DynamicObjectCollection orgEntry = curGroupEvaPlan.getDynamicObjectCollection("entryentity1");
        // Weights are keyed by organisation id, and a later row for the same organisation replaces
        // an earlier one. Reports find their weight through their org, so each contributing
        // organisation needs a row here.
        Map<Long, BigDecimal> weightMap = new HashMap<>(16);
        for (DynamicObject orgEntryRow : orgEntry) {
            long evaOrgId = orgEntryRow.getLong("evaorg.id");
            BigDecimal orgweight = orgEntryRow.getBigDecimal("orgweight");
            weightMap.put(evaOrgId, orgweight);
        }
        DynamicObjectCollection srm_scorerpt = getScoreRpt(groupevaplanId);
        Set<String> evaDimension = getEvaDimension(srm_scorerpt);
        for (String dimension : evaDimension) {
            String[] split = dimension.split("-");
            long supplierId = Long.parseLong(split[0]);
            long categoryId = Long.parseLong(split[1]);
            long materialId = Long.parseLong(split[2]);
            long schemeId = Long.parseLong(split[3]);
            BigDecimal score = new BigDecimal("0");
            //记录所有的机构权重之和与100的差值
            BigDecimal remainingWeight = new BigDecimal(100);
            Set<Long> scorerptIds = new HashSet<>(16);
            //记录每个供应商被多少家机构评估
            int evaOrgSum = 0;
            //首次遍历，计算差值
            for (DynamicObject scorerpt : srm_scorerpt) {
                long supplier = scorerpt.getLong("supplier");
                long category = scorerpt.getLong("category");
                long material = scorerpt.getLong("material");
                long scheme = scorerpt.getLong("scheme");
                long rptOrgId = scorerpt.getLong("org");
                if (supplier == supplierId && category == categoryId && material == materialId && scheme == schemeId) {
                    BigDecimal rptOrgWeight = weightMap.get(rptOrgId);
                    remainingWeight = remainingWeight.subtract(rptOrgWeight);
                    evaOrgSum++;
                    //第一次遍历计算计入权重的机构的总分(无需调整权重的计算总分方式)
                    long scorerptId = scorerpt.getLong("id");
                    scorerptIds.add(scorerptId);
                    BigDecimal sumscore = scorerpt.getBigDecimal("sumscore");
                    BigDecimal curOrgWeight = weightMap.get(rptOrgId);
                    // Each report adds sumscore × weight / 100, rounded to two places; for
                    // example, sumscore 80 with weight 30 adds 24.00.
                    score = score.add(sumscore.multiply(curOrgWeight).divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_DOWN));
                }
            }
            //不调整剩余权重或权重之和已为100时无需进行第二次遍历，直接跳出
            if ("3".equals(terminatecaltype) || remainingWeight.compareTo(new BigDecimal(0))==0) {
                //生成绩效评价报告
                createGroupEvaScorerpt(scorerptIds,curGroupEvaPlan,type,score,supplierId,categoryId,materialId);
                //修改集团计算标识为 是
                curGroupEvaPlan.set("compsumcalculate","1");
                SaveServiceHelper.save(new DynamicObject[]{curGroupEvaPlan});
                continue;
            }
            //重复利用变量，scorerptIds，score,从头开始重新遍历计算
            scorerptIds.clear();
            score = new BigDecimal(0);
            // This is the sum of the weights that are present, e.g. weights 20, 40 and 40 with the
            // last organisation missing give remainingWeight 40 and presentWeightSum 60.
            BigDecimal presentWeightSum = new BigDecimal(100).subtract(remainingWeight);
            for (DynamicObject scorerpt : srm_scorerpt) {
                long supplier = scorerpt.getLong("supplier");
                long category = scorerpt.getLong("category");
                long material = scorerpt.getLong("material");
                long scheme = scorerpt.getLong("scheme");
                long rptOrgId = scorerpt.getLong("org");
                if (supplier == supplierId && category == categoryId && material == materialId && scheme == schemeId) {
                    long scorerptId = scorerpt.getLong("id");
                    scorerptIds.add(scorerptId);
                    BigDecimal sumscore = scorerpt.getBigDecimal("sumscore");
                    BigDecimal curOrgWeight = weightMap.get(rptOrgId);
                    // Type "1" shares the remaining weight in proportion to each present weight,
                    // with the ratio rounded to two places first. With the example above, 20
                    // becomes 20 + 40 × 0.33 = 33.20 and 40 becomes 40 + 40 × 0.67 = 66.80, a
                    // total of 100.
                    if (terminatecaltype.equals("1")) {
                        curOrgWeight = curOrgWeight.add(remainingWeight.multiply(curOrgWeight.divide(presentWeightSum,2,BigDecimal.ROUND_HALF_DOWN)));
                    } else if (terminatecaltype.equals("2")) {
                        // Type "2" splits the remaining weight evenly across the reporting
                        // organisations: 40 / 2 = 20 turns the weights 20 and 40 into 40 and 60.
                        // Any other type leaves each weight as it is.
                        curOrgWeight = curOrgWeight.add(remainingWeight.divide(new BigDecimal(evaOrgSum),2,BigDecimal.ROUND_HALF_DOWN));
                    }
                    score = score.add(sumscore.multiply(curOrgWeight).divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_DOWN));
                }
            }
            //生成绩效评价报告
            createGroupEvaScorerpt(scorerptIds,curGroupEvaPlan,type,score,supplierId,categoryId,materialId);
            //修改集团计算标识为 是
            curGroupEvaPlan.set("compsumcalculate","1");
            SaveServiceHelper.save(new DynamicObject[]{curGroupEvaPlan});
        }
    }

    /**
     *@Description 获取满足条件的绩效评估报告的数据包
     * @param groupevaplanId 该集团计划对应的编码id
     */
    private  DynamicObjectCollection getScoreRpt(long groupevaplanId){
        //查询该集团评估计划下未终止的评价计划
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan",
                "id",
                new QFilter[]{new QFilter("groupevaplanno", QCP.equals,groupevaplanId)
                        .and("bizstatus",QCP.not_equals,"Z")});
        // When this group plan has no non-terminated srm_evaplan rows, srm_evaplan_batch is
        // queried with the same conditions instead.
        if(srm_evaplan == null || srm_evaplan.isEmpty()){
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch",
                    "id",
                    new QFilter[]{new QFilter("groupevaplanno", QCP.equals,groupevaplanId)
                            .and("bizstatus",QCP.not_equals,"Z")});
        }
        Set<Long> idSet = new HashSet<>(8);
        for(DynamicObject data : srm_evaplan){
            long id = data.getLong("id");
            idSet.add(id);
        }
        // Only reports with bizstatus G that belong to the collected plans feed the calculation.
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt",
                "id,org,supplier,category,material,scheme,grade,sumscore",
                new QFilter[]{new QFilter("taskbillid",QCP.in,idSet)
                        .and("bizstatus",QCP.equals,"G")});
        return srm_scorerpt;
    }
    /**
     *@Description 获取集团计划中计算供应商综合得分所需要的维度：供应商-品类-物料-评估方案（合并后）
     * @param srm_scorerpt 绩效评估报告数据包
     */
    private Set<String> getEvaDimension(DynamicObjectCollection srm_scorerpt){
        Set<String> evaDimension = new HashSet<>(16);
        for (DynamicObject scorerpt : srm_scorerpt) {
            String supplier = scorerpt.getString("supplier");
            String category = scorerpt.getString("category");
            String material = scorerpt.getString("material");
            String scheme = scorerpt.getString("scheme");
            // The ids are joined with "-" so that the set holds each combination once; the
            // calculation methods split the string back into four numbers.
            String dimension = supplier+"-"+category + "-" +material + "-"+scheme;
            evaDimension.add(dimension);
        }
        return evaDimension;
    }
    /**
     *@Description 生成集团评估绩效报告
     * @param scorerptIds 绩效评估报告对象ID集合
     * @param groupEvaplan 集团评估计划对象
     * @param type 评估方案的适用场景
     * @param score 评估得分
     * @param supplierId 供应商
     * @param categoryId 品类
     * @param materialId 物料
     */
    private void createGroupEvaScorerpt(Set<Long> scorerptIds,DynamicObject groupEvaplan,String type,BigDecimal score,long supplierId,long categoryId,long materialId){
        //生成集团绩效评估报告
        DynamicObject groupscorerpt = BusinessDataServiceHelper.newDynamicObject("srm_groupscorerpt");
        long id = groupEvaplan.getLong("id");
        long org = groupEvaplan.getLong("org.id");
        String billno = groupEvaplan.getString("billno");
        String name = groupEvaplan.getString("name");
        Date billdate = groupEvaplan.getDate("billdate");
        Date finishdate = groupEvaplan.getDate("finishdate");
        boolean avgcal = groupEvaplan.getBoolean("avgcal");
        String terminatecaltype = groupEvaplan.getString("terminatecaltype");
        DynamicObject scheme = groupEvaplan.getDynamicObject("scheme");
        DynamicObject grade = null;
        // Type "1" or "2" grades with the plan's grade field, and any other type uses groupgrade.
        if(!("1".equals(type) || "2".equals(type))){
            grade = groupEvaplan.getDynamicObject("groupgrade");
        }else{
            grade = groupEvaplan.getDynamicObject("grade");
        }
        groupscorerpt.set("org",org);
        groupscorerpt.set("groupevaplanno",billno);
        groupscorerpt.set("name",name);
        groupscorerpt.set("billstatus", "A");
        groupscorerpt.set("billdate",billdate);
        groupscorerpt.set("plandate",finishdate);
        groupscorerpt.set("supplier",supplierId);
        groupscorerpt.set("category", categoryId);
        groupscorerpt.set("material", materialId);
        groupscorerpt.set("groupsumscore",score);
        groupscorerpt.set("avgcal",avgcal);
        groupscorerpt.set("terminatecaltype",terminatecaltype);
        groupscorerpt.set("creator",RequestContext.get().getCurrUserId());
        // groupGrade stays 0 when the plan has no grade or no interval contains the score, and a
        // value of 0 skips the grade sync below.
        long groupGrade = 0;
        if(grade != null){
            groupGrade = getGroupGrade(score, grade);
            groupscorerpt.set("groupevagrade",groupGrade);
        }
        DynamicObjectCollection entryentity = groupscorerpt.getDynamicObjectCollection("entryentity");
        for (Long scorerptId : scorerptIds){
            DynamicObject newRow = entryentity.addNew();
            newRow.set("scorerptno",scorerptId);
            // Organisation weights are copied onto the report rows only for weighted plans;
            // averaged plans leave orgweight unset.
            if(!avgcal){
                setEvaOrgWeight(newRow,id,scorerptId);
            }
        }
        // The report goes through the save operation. A failure stops the calculation before the
        // plan is marked calculated, and is reported.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "srm_groupscorerpt", new DynamicObject[]{groupscorerpt}, null);
        if(!operationResult.isSuccess()){
            log.info("生成集团评估报告失败："+"supplierId["+supplierId+"],categoryId["+categoryId+"],materialId["+materialId+"]"+"@"+operationResult.getAllErrorOrValidateInfo()+operationResult.getMessage());
            CommonUtil.check(operationResult);
        }
        if(groupGrade != 0){
            // The report's billno is read after the save operation has run and is sent to the
            // grade service as the grade source.
            String rptBillno = groupscorerpt.getString("billno");
            //type为1或2时，按评估方案是否同步等级决定是否更新
            if("1".equals(type) || "2".equals(type)){
                if(scheme != null ){
                    // Grade sync for type 1 or 2 also needs a scheme on the plan, and the scheme
                    // must have synsupgrade set; without both, nothing is sent.
                    boolean synsupgrade = scheme.getBoolean("synsupgrade");
                    //如果同步评估方案中的等级，那么生成供应商等级
                    if(synsupgrade ){
                        //重塑集团评估报告中供应商的等级
                        updateGroupGrade(billno,rptBillno,groupGrade,org,supplierId,categoryId,materialId);
                    }
                }
            }
            else{
                //重塑集团评估报告中供应商的等级
                updateGroupGrade(billno,rptBillno,groupGrade,org,supplierId,categoryId,materialId);
            }
        }

    }


    /**
     *@Description 设置机构对应的权重
     * @param newRow 集团评估计划中绩效评估报告参评机构的实体
     * @param groupEvaPlanId 集团评估计划id
     * @param scorerptId  绩效评估报告对象ID
     */
    private void setEvaOrgWeight(DynamicObject newRow,Long groupEvaPlanId,Long scorerptId){
        DynamicObject srm_scorerpt = QueryServiceHelper.queryOne("srm_scorerpt",
                "id,org",
                new QFilter[]{new QFilter("id",QCP.equals,scorerptId)});
        // The report's org selects the weight row: the plan query is filtered by that org, so
        // entryentity1.orgweight comes from the matching row.
        long scoreRptOrgId = srm_scorerpt.getLong("org");
        DynamicObject srm_groupevaplan = QueryServiceHelper.queryOne("srm_groupevaplan",
                "id,entryentity1.evaorg,entryentity1.orgweight",
                new QFilter[]{new QFilter("id",QCP.equals,groupEvaPlanId)
                        .and("entryentity1.evaorg",QCP.equals,scoreRptOrgId)});
        BigDecimal orgweight = srm_groupevaplan.getBigDecimal("entryentity1.orgweight");
        newRow.set("orgweight",orgweight);
    }
    /**
     *@Description 根据得分以及等级评分区间获取等级
     * @param score 得分
     * @param grade 评分等级对象
     */
    private long getGroupGrade(BigDecimal score,DynamicObject grade){
        long gradeId = grade.getLong("id");
        DynamicObjectCollection srm_grade = QueryServiceHelper.query("srm_grade",
                "entryentity.evagrade.id,entryentity.scorefrom,entryentity.scoreto",
                new QFilter[]{new QFilter("id",QCP.equals,gradeId)});
        long evaGradeId = 0;
        for (DynamicObject gradeRow : srm_grade) {
            BigDecimal scorefrom = gradeRow.getBigDecimal("entryentity.scorefrom");
            BigDecimal scoreto = gradeRow.getBigDecimal("entryentity.scoreto");
            // Intervals include scorefrom and exclude scoreto, so a score of 90 falls in 90-100
            // rather than in 80-90. When several rows match, the last one read wins.
            if (score.compareTo(scorefrom) >= 0 && score.compareTo(scoreto) < 0 ) {
                evaGradeId = gradeRow.getLong("entryentity.evagrade.id");
            }
        }
        // A result of 0 means no interval matched the score.
        return evaGradeId;
    }
    /**
     *@Description 重塑集团评估报告中供应商的等级
     * @param planBillNo 计划编码
     * @param rptBillno 报告编码
     * @param calgrade 所需等级
     * @param evaOrg 参评机构
     * @param supplier 供应商
     * @param category 品类
     * @param material 物料
     */
    private void updateGroupGrade(String planBillNo,String rptBillno,long calgrade,long evaOrg,long supplier,long category,long material){
        //获取集团评估计划的评估起止时间
        ArrayList<HashMap<String, Object>> supplierGradeModels = new ArrayList<>();
        HashMap<String, Object> supplierGradeModel = new HashMap<>(12);
        DynamicObject srm_groupevaplan = QueryServiceHelper.queryOne("srm_groupevaplan",
                "datetimefrom,datetimeto",
                new QFilter[]{new QFilter("billno",QCP.equals,planBillNo)});
        // The grade's validity period comes from the group plan, which is found by its bill
        // number.
        Date datetimefrom = srm_groupevaplan.getDate("datetimefrom");
        Date datetimeto = srm_groupevaplan.getDate("datetimeto");
        supplierGradeModel.put("sourcetype","B");
        supplierGradeModel.put("source",rptBillno);
        supplierGradeModel.put("evagrade_id",calgrade);
        supplierGradeModel.put("bdsupplier_id",supplier);
        supplierGradeModel.put("category_id",category);
        // The plan's org is sent as both the creating and the using organisation; the report
        // number is sent as the source, with source type B.
        supplierGradeModel.put("createorg_id",evaOrg);
        supplierGradeModel.put("useorg_id",evaOrg);
        supplierGradeModel.put("datetimefrom",datetimefrom);
        supplierGradeModel.put("datetimeto",datetimeto);
        supplierGradeModels.add(supplierGradeModel);
        if(supplierGradeModels.size()>0){
            // The grade list goes to the supplier grade service in the bd/pbd application. A false
            // success flag with a message aborts the operation with that message, while a false
            // flag without a message is passed over.
            HashMap<String, Object> result = (HashMap<String, Object>) DispatchServiceHelper.invokeBizService("bd", "pbd", "PbdSupplierGradeService", "synchroSupplierGrade", new Object[]{supplierGradeModels});
            if (!(Boolean) result.get("success") && Objects.nonNull(result.get("message"))) {
                throw new KDException(result.get("message").toString());
            }
        }
    }
}
