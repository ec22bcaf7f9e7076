/*
 * Validates each blacklist entry bill in two stages. First it checks that every company row and
 * person row has its required fields; if any is blank it reports one combined message and skips
 * the rest for that bill. Otherwise it checks company rows for repeats within the bill and against
 * existing blacklist company records. It then checks the main ID number and name formats and runs
 * the shared blacklist check, gathering those three results into one message.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.validators.DealErrorInfoValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * @Description 情况录入校验器
 */
public class SrmBlackPersonValidator extends DealErrorInfoValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {

            StringBuilder sb = new StringBuilder();
            boolean isSucced = true;

            DynamicObject dataEntity = rowDataEntity.getDataEntity();

            // 拉黑企业分录必填字段校验
            boolean hasBlank = false;
            // hasBlank is passed through the four calls so only the first missing field gets the
            // prompt prefix and later ones are joined with commas; for example blank enumber and
            // pname give the prefix, "统一信用代码", a comma, "人员姓名", then the full stop appended below.
            hasBlank = isMustInputBlank(dataEntity, "entryentity_e", "enumber", ResManager.loadKDString("\"统一信用代码\"", "SrmBlackPersonValidator_2", "scm-srm-opplugin"), sb, hasBlank);
            hasBlank = isMustInputBlank(dataEntity, "entryentity_e", "ename", ResManager.loadKDString("\"企业名称\"", "SrmBlackPersonValidator_3", "scm-srm-opplugin"), sb, hasBlank);

            // 拉黑人员分录必填字段校验
            hasBlank = isMustInputBlank(dataEntity, "entryentity_p", "pnumber", ResManager.loadKDString("\"身份证号码\"", "SrmBlackPersonValidator_4", "scm-srm-opplugin"), sb, hasBlank);
            hasBlank = isMustInputBlank(dataEntity, "entryentity_p", "pname", ResManager.loadKDString("\"人员姓名\"", "SrmBlackPersonValidator_5", "scm-srm-opplugin"), sb, hasBlank);

            if (hasBlank) {
                sb.append("。");
                addErrorMessage(rowDataEntity, sb.toString());
            } else {
                // The sets hold names and codes of rows already seen, so a value is flagged only
                // from its second occurrence; with names A, B, A, only row 3 gets the duplicate
                // error. Unlike the checks below, these errors are added at once, one per problem,
                // not gathered into sb.
                Set<String> nameSet = new HashSet<>(16);
                Set<String> numberSet = new HashSet<>(16);
                DynamicObjectCollection entryentity_e = dataEntity.getDynamicObjectCollection("entryentity_e");
                int index = 1;
                for (DynamicObject row : entryentity_e) {
                    String ename = row.getString("ename");
                    String enumber = row.getString("enumber");
                    // 检验分录企业信息是否重复
                    if (nameSet.contains(ename)) {
                        addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行企业名称重复。", "SrmBlackPersonValidator_7", "scm-srm-opplugin", index));
                    }
                    if (numberSet.contains(enumber)) {
                        addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行统一信用代码重复。", "SrmBlackPersonValidator_8", "scm-srm-opplugin", index));
                    }
                    // 检验拉黑名单是否已存在

                    if (isEntryRepeat("name", ename)) {
                        addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行企业名称“%2”已被拉黑。", "SrmBlackPersonValidator_9", "scm-srm-opplugin", index, ename));
                    }
                    if (isEntryRepeat("number", enumber)) {
                        addErrorMessage(rowDataEntity, ResManager.loadResFormat("关联企业分录：第%1行统一信用代码“%2”已被拉黑。", "SrmBlackPersonValidator_10", "scm-srm-opplugin", index, enumber));
                    }
                    // Values are added only after the checks, so a row is never compared with
                    // itself.
                    nameSet.add(ename);
                    numberSet.add(enumber);
                    index++;
                }

                //判断拉黑主体身份证号是否正确
                long id = rowDataEntity.getDataEntity().getLong("id");
                String number = rowDataEntity.getDataEntity().getString("number");
                // The ID number and name checks record failures in sb and isSucced rather than
                // adding errors directly, so all base-info problems and the shared check's message
                // end up in a single error.
                if (!ValidateMatchUtil.isIdCard(number) || "".equals(number.trim())) {
                    sb.append(ResManager.loadResFormat(ResManager.loadKDString("基本信息-->身份证号码：%1 无效。\n", "SrmBlackPersonValidator_0", "scm-srm-opplugin"), "SrmBlackPersonValidator_0", "scm-srm-opplugin",
                            number == null ? "" : number));
                    isSucced = false;
                }
                //判断拉黑主体姓名是否正确
                String name = rowDataEntity.getDataEntity().getString("name");
                if (!ValidateMatchUtil.isName(name) || "".equals(name.trim())) {
                    sb.append(ResManager.loadResFormat(ResManager.loadKDString("基本信息-->人员姓名：%1 无效。\n", "SrmBlackPersonValidator_1", "scm-srm-opplugin"), "SrmBlackPersonValidator_1", "scm-srm-opplugin",
                            name == null ? "" : name));
                    isSucced = false;
                }


                Map<String, Object> resultMap = SrmBillVerifyUtil.blackListCheck(rowDataEntity.getDataEntity());
                // The shared check reports its outcome in the map under "succed" and its text
                // under "message"; the text is appended after any format errors.
                if (!(Boolean) resultMap.get("succed")) {
                    isSucced = false;
                    sb.append(resultMap.get("message"));
                }
                if (!isSucced) {
                    addErrorMessage(rowDataEntity, sb.toString(), "\\\\n");
                }
            }
        }
    }

    private boolean isEntryRepeat(String fieldname, String fileldvalue) {
        // Looks for a srm_blackenterprise record whose blacktype is "1", whose given field equals
        // the value, and whose auditstatus is B or C; the status pair is built as its own QFilter
        // so the OR is grouped apart from the ANDs.
        return QueryServiceHelper.exists("srm_blackenterprise"
                , new QFilter[]{new QFilter("blacktype", "=", "1").and(fieldname, "=", fileldvalue).and(new QFilter("auditstatus", "=", "B").or("auditstatus", "=", "C"))});
    }

    /**
     * Scans the named entry for the first row whose field is blank (null, empty or whitespace),
     * appends the field label to sb and returns true; the prefix is written only when no earlier
     * call found a blank. If no row is blank it returns the hasBlank passed in with sb unchanged,
     * and an empty entry never counts as blank.
     */
    private boolean isMustInputBlank(DynamicObject dataEntity, String entryName, String targetName, String filedName, StringBuilder sb, boolean hasBlank) {
        DynamicObjectCollection entryentityE = dataEntity.getDynamicObjectCollection(entryName);
        for (int i = 0; i < entryentityE.size(); i++) {
            String filed = entryentityE.get(i).getString(targetName);
            if (StringUtils.isBlank(filed)) {
                if (!hasBlank) {
                    sb.append(ResManager.loadKDString("请按要求填写：", "SrmBlackPersonValidator_6", "scm-srm-opplugin"));
                } else {
                    sb.append(",");
                }
                sb.append(filedName);
                return true;
            }
        }
        return hasBlank;
    }
}
