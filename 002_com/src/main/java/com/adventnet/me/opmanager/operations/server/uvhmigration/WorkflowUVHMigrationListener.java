/*
 * Replaces the pre-migration step. It runs the default step but ignores its result, then removes
 * the do/RunBook.xml child entry from the conf-file XML. Only if that removal succeeds does it
 * update the conf files XML for RunBook.xml.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.nms.util.FileConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowUVHMigrationListener extends DefaultUVHMigrationListener {   
   
    private static final Logger LOGGER = Logger.getLogger(WorkflowUVHMigrationListener.class.getName());
    
    @Override
    public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
        LOGGER.log(Level.INFO,"Entering :: WorkflowUVHMigrationListener.doPreUVHMigrationProcess :: uvhMigrationDetails :: "+uvhMigrationDetails);
        super.doPreUVHMigrationProcess(uvhMigrationDetails);
        String[] childFile = {"do/RunBook.xml"};
        boolean removed = removeChildFileEntriesInConfFileXML(childFile,false);
        boolean updated = false;
        if(removed){
            updated = updateMickeyConfFile(FileConstants.CONF_FILES_XML,"RunBook.xml");
        }
        // False whenever the removal failed; otherwise the result of the update.
        return updated;
    }

   
}
