/*
 * Validates blacklist enterprise bills in two stages. First, every related-enterprise and
 * related-person row must have its code and name filled; any blank field produces one combined
 * message and skips the remaining checks. Otherwise, for blacktype "1", the bill's name and number
 * are compared with other type-"1" records whose audit status is B or C. The related-enterprise
 * rows are then checked for repeats and for already-blacklisted values. blackListCheck runs last
 * for every black type.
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmBlackEnterpriseValidator extends AbstractValidator{

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			StringBuilder sb = new StringBuilder();
			boolean isSucced = true;
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// hasBlank is passed through all four calls so the prompt prefix is written once and
			// field names are joined with commas. For example, a blank enumber plus a blank pname
			// gives prefix + credit code + "," + person name, and the full stop is added
			// afterwards.
			boolean hasBlank = false;
			// 关联企业必填校验
			hasBlank = isMustInputBlank(dataEntity,"entryentity_e","enumber",ResManager.loadKDString("\"统一信用代码\"", "SrmBlackEnterpriseValidator_6", "scm-srm-opplugin"),sb,hasBlank);
			hasBlank = isMustInputBlank(dataEntity,"entryentity_e","ename",ResManager.loadKDString("\"企业名称\"", "SrmBlackEnterpriseValidator_7", "scm-srm-opplugin"),sb,hasBlank);
			// 关联人员必填校验
			hasBlank = isMustInputBlank(dataEntity,"entryentity_p","pnumber",ResManager.loadKDString("\"身份证号码\"", "SrmBlackEnterpriseValidator_8", "scm-srm-opplugin"),sb,hasBlank);
			hasBlank = isMustInputBlank(dataEntity,"entryentity_p","pname",ResManager.loadKDString("\"人员姓名\"", "SrmBlackEnterpriseValidator_9", "scm-srm-opplugin"),sb,hasBlank);
			
			if (hasBlank) {
				sb.append("。");
				this.addErrorMessage(rowDataEntity, sb.toString());
			}else{
				// The bill's own id is excluded in isRepeat, so re-validating a saved bill does
				// not match itself.
				Object pkValue  = dataEntity.getPkValue();
				String number = dataEntity.getString("number");
				String name = dataEntity.getString("name");
				String blacktype = dataEntity.getString("blacktype");
				if ("1".equals(blacktype)) {
					if (isRepeat(pkValue,"name",name)) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("企业名称\"%s\"已被拉黑。", "SrmBlackEnterpriseValidator_2", "scm-srm-opplugin", new Object[]{name}));
					}
					if (isRepeat(pkValue,"number",number)) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadResFormat("统一信用代码“%s”已被拉黑。", "SrmBlackEnterpriseValidator_1", "scm-srm-opplugin", new Object[]{number}));
					}
					// 关联企业分录校验重复 
					Set<String> nameSet = new HashSet<String>(16); 
					Set<String> numberSet = new HashSet<String>(16); 
					nameSet.add(name);
					numberSet.add(number);
					DynamicObjectCollection entryentity_e = dataEntity.getDynamicObjectCollection("entryentity_e");
					int index = 1;
					for (DynamicObject row : entryentity_e) {
						String ename = row.getString("ename");
						String enumber = row.getString("enumber");
						// 去重校验
						if (nameSet.contains(ename)) {
							this.addErrorMessage(rowDataEntity,
									ResManager.loadResFormat("关联企业分录：第%1行企业名称重复。", "SrmBlackEnterpriseValidator_12", "scm-srm-opplugin", new Object[]{index}));
						}
						if (numberSet.contains(enumber)) {
							this.addErrorMessage(rowDataEntity,
									ResManager.loadResFormat("关联企业分录：第%1行统一信用代码重复。", "SrmBlackEnterpriseValidator_13", "scm-srm-opplugin", new Object[]{index}));
						}
						// Each entry row runs two existence queries, and unlike the header check,
						// no record id is excluded.
						if (isEntryRepeat("name",ename)) {
							this.addErrorMessage(rowDataEntity,
									ResManager.loadResFormat("关联企业分录：第%1行企业名称“%2”已被拉黑。", "SrmBlackEnterpriseValidator_10", "scm-srm-opplugin", new Object[]{index,ename}));
						}
						if ( isEntryRepeat("number",enumber)) {
							this.addErrorMessage(rowDataEntity,
									ResManager.loadResFormat("关联企业分录：第%1行统一信用代码“%2”已被拉黑。", "SrmBlackEnterpriseValidator_11", "scm-srm-opplugin", new Object[]{index,enumber}));
						}
						nameSet.add(ename);
						numberSet.add(enumber);
						index++;
					}
				}
				// 黑名单重复提示信息
				Map<String,Object> resultMap = SrmBillVerifyUtil.blackListCheck(rowDataEntity.getDataEntity());
				// sb is still empty on this path, since it holds text only when blanks were found,
				// so the message is just the blackListCheck text.
				if (!(boolean)resultMap.get("succed")) {
					isSucced = false;
					sb.append(resultMap.get("message"));
				}
				if (!isSucced) {
					this.addErrorMessage(rowDataEntity, sb.toString());
				}

			}

		}
	}
	/**
	 * 必填校验
	 * @param dataEntity	单据
	 * @param entryName		分录标识
	 * @param targetName	列表标识
	 * @param filedName		字段显示名
	 * @param sb			提示信息
	 * @param hasBlank		是否存在空
	 * @return 是否存在空值
	 */
	private boolean isMustInputBlank(DynamicObject dataEntity, String entryName, String targetName, String filedName, StringBuilder sb, boolean hasBlank) {
		// Stops at the first row whose field is blank by StringUtils.isBlank. It writes the prefix
		// if no blank was found before, otherwise a comma, then the display name, and returns
		// true. If no row is blank, it returns the incoming hasBlank unchanged.
		DynamicObjectCollection entryentityE = dataEntity.getDynamicObjectCollection(entryName);
		for (int i = 0; i < entryentityE.size(); i++) {
			DynamicObject rowE = entryentityE.get(i);
			String filed = rowE.getString(targetName);
			if (StringUtils.isBlank(filed)) {
				if (!hasBlank) {
					sb.append(ResManager.loadKDString("请按要求填写：", "SrmBlackEnterpriseValidator_5", "scm-srm-opplugin"));
				}else {
					sb.append(",");
				}
				sb.append(filedName);
				return true;
			}
		}
		return hasBlank;
	}
	/**
	 * 是否重复
	 * @param pkValue 	表单主键
	 * @param fieldname 	校验字段名
	 * @param fileldvalue	校验值
	 * @return 是否已被拉黑
	 */
	private boolean isRepeat(Object pkValue,String fieldname,String fileldvalue){
		// True if another type-"1" blacklist record with audit status B or C has the same value in
		// the given field.
		return QueryServiceHelper.exists("srm_blackenterprise",
				new QFilter[] { new QFilter("blacktype", "=", "1")
						.and(fieldname, "=", fileldvalue)
						.and("id", "!=", pkValue)
						.and(new QFilter("auditstatus", "=", "B").or("auditstatus", "=", "C")) });
	}
	/**
	 * 是否重复
	 * @param fieldname 	校验字段名
	 * @param fileldvalue	校验值
	 * @return 是否已被拉黑
	 */
	private boolean isEntryRepeat(String fieldname,String fileldvalue){
		// Same query as isRepeat but without the id exclusion, so any matching type-"1" record
		// with status B or C counts.
		return QueryServiceHelper.exists("srm_blackenterprise",
				new QFilter[] { new QFilter("blacktype", "=", "1")
						.and(fieldname, "=", fileldvalue)
						.and(new QFilter("auditstatus", "=", "B").or("auditstatus", "=", "C")) });
	}
}
