package com.adventnet.me.opmanager.operations.server.ppmaudit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit of a patch (PPM) run: the patch's entry in PPMAuditDetails (the build it is applied on, the build it brings,
 * start, end and status) and a PPMAuditSteps row for each step. The audit tables came with build ppmAuditReleasedBuildNo;
 * for a patch applied on an older build the post-processor also keeps its record in InstalledPatchDetails.
 * A write that fails is logged and does not stop the patch.
 */
public class PPMAuditUtil {

	private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());

	private static PPMAuditUtil instance;

	public int ppmAuditReleasedBuildNo = 125122;

	private Object auditId;

	public static synchronized PPMAuditUtil getInstance() {
		if (instance == null) {
			instance = new PPMAuditUtil();
		}
		return instance;
	}

	public void addPPMAudit(String message) {
		LOGGER.log(Level.INFO, "PPM audit : " + message);
		try {
			Row row = new Row("PPMAuditSteps");
			row.set("AUDIT_ID", getAuditId());
			row.set("MESSAGE", message);
			row.set("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
			DataObject dObj = DataAccess.constructDataObject();
			dObj.addRow(row);
			DataAccess.add(dObj);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "PPM audit not written : " + message, e);
		}
	}

	/** status SUCCESS or FAILURE */
	public void updatePatchEntry(String status) {
		LOGGER.log(Level.INFO, "PPM audit : patch " + status);
		try {
			UpdateQuery uq = new UpdateQueryImpl("PPMAuditDetails");
			uq.setUpdateColumn("STATUS", status);
			uq.setUpdateColumn("END_TIME", new Timestamp(System.currentTimeMillis()));
			uq.setCriteria(new Criteria(new Column("PPMAuditDetails", "AUDIT_ID"), getAuditId(), 0));
			DataAccess.update(uq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "PPM audit entry not updated : " + status, e);
		}
	}

	/** the patch's entry, added on the first audit of the run */
	private Object getAuditId() throws Exception {
		if (auditId == null) {
			Row row = new Row("PPMAuditDetails");
			row.set("PREVIOUS_BUILD", PostInvocationUtil.getInstance().getPreviousBuildNumber());
			row.set("PPM_BUILD_NUMBER", PostInvocationUtil.getInstance().getCurrentBuildNumber());
			row.set("START_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("STATUS", "STARTED");
			DataObject dObj = DataAccess.constructDataObject();
			dObj.addRow(row);
			DataAccess.add(dObj);
			auditId = row.get("AUDIT_ID");
		}
		return auditId;
	}
}
