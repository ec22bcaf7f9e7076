/*
 * Re-runs automatic evaluation pushes from log records and then marks the records. Before the
 * transaction, each record's template id, source bill id and execution date go to retry. retry
 * looks up the template's exectype and calls the SrmAutoEvaTplPushService business service through
 * either regularPush or opPush. After the transaction ends, every record's execstatus is set to D
 * and the records are saved again.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 描述：自动评估重试，适用于定时触发或操作触发
 * 
 */
public final class SrmAutoEvaLogRetryOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		e.getFieldKeys().add("tplid");
		e.getFieldKeys().add("exectplversion");
		e.getFieldKeys().add("execdate");
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("execstatus");
	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		final DynamicObject[] dataEntities = e.getDataEntities();
		for (final DynamicObject data : dataEntities) {
			final String tplId = data.getString("tplid");
			final String sourceBillid = data.getString("sourcebillid");
			final Date execDate = data.getDate("execdate");
			retry(tplId, sourceBillid, execDate);
		}
	}

	/**
	 * 根据推送类型，定时触发or操作推送
	 *
	 * @param tplId
	 * @param sourceBillid
	 * @param execDate
	 */
	private void retry(final String tplId, final String sourceBillid, final Date execDate) {
		final DynamicObject srm_autoevatpl = QueryServiceHelper.queryOne("srm_autoevatpl", "id,exectype",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(tplId)) });
		// A template that no longer exists is skipped without error, yet its log record is still
		// marked D at the end.
		if (srm_autoevatpl == null) {
			return;
		}
		final String exectype = srm_autoevatpl.getString("exectype");
		// exectype 1 replays a scheduled push for the recorded date; exectype 2 replays an
		// operation push for the one source bill; any other value calls nothing.
		if ("1".equals(exectype)) {
			// 定时
			DispatchServiceHelper.invokeBizService("scm", "srm", "SrmAutoEvaTplPushService", "regularPush",
					new Object[] { execDate, Long.parseLong(tplId), true });
		} else if ("2".equals(exectype)) {
			// 操作
			final List<String> sourceBillids = new ArrayList<String>(10);
			sourceBillids.add(sourceBillid);
			// opPush takes a list, so the single source bill id is wrapped in one.
			DispatchServiceHelper.invokeBizService("scm", "srm", "SrmAutoEvaTplPushService", "opPush",
					new Object[] { sourceBillids, Long.parseLong(tplId), execDate });
		}
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		final DynamicObject[] dataEntities = e.getDataEntities();
		for (final DynamicObject data : dataEntities) {
			data.set("execstatus", "D");
		}
		SaveServiceHelper.save(dataEntities);
	}
}
