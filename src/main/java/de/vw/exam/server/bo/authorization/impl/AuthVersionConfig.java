/*
 * Decides per session whether version configurations may be used or edited, based on their kind.
 * Non-versioned configurations are always usable and never editable. Model configurations are
 * checked against the visibility or manageability of their own id. Release configurations are
 * usable only through the visibility of their test suite and are never editable. Before each
 * check, the model API adds the parent hierarchy of the checked id into the hierarchy held by the
 * AuthAccess, so that hierarchy accumulates across calls.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.IAuthAccess;
import de.vw.exam.server.bo.authorization.IAuthVersionConfig;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.base.AbstractPOAccessor;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class AuthVersionConfig extends AbstractPOAccessor implements IAuthVersionConfig {
    //============================================================================================
    // members and construction
    //============================================================================================

    private final IModelAPI modelAPI;
    private final IVersionConfigAPI versionConfigAPI;
    /**
     * Created once per instance with an empty ParentHierarchy; every usable or editable check on a
     * model or release configuration adds to that same hierarchy.
     */
    private final IAuthAccess authAccess;

    public AuthVersionConfig(String sessionId, IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI) {
        super(sessionId);
        this.modelAPI = modelAPI;
        this.versionConfigAPI = versionConfigAPI;
        this.authAccess = new AuthAccess(sessionId, new ParentHierarchy(), versionConfigAPI);
    }

    //============================================================================================
    // API
    //============================================================================================

    @Override
    public Collection<Long> isUsable(Collection<Long> configIds) {
        // The batch variant returns the ids that fail rather than those that pass. Ids for which
        // no configuration is found count as failing. For example, for {1,2,3} where 2 is not
        // found and 3 is not usable, the result is {2,3}. Duplicate ids collapse in the HashSet.
        Map<Long,XmVersionConfigPO> configs = versionConfigAPI.findVersionConfigs(sessionId, configIds);
        Collection<Long> result = new HashSet<>();
        for( Long configId : configIds) {
            XmVersionConfigPO vc = configs.get(configId);
            if( vc==null ) {
                result.add(configId);
            } else {
                if( !isUsable(vc) ) {
                    result.add(configId);
                }
            }
        }
        return result;   
    }

    @Override
    public boolean isUsable(Long configId) {
        // Looks up the configuration by id and delegates to the object-based check.
        XmVersionConfigPO config = versionConfigAPI.getVersionConfig(sessionId, configId);
        return isUsable(config);
    }

    @Override
    public boolean isUsable(XmVersionConfigPO config) {
        switch(config.getConfigKind()) {
            case NON_VERSIONED:
                return true;
            case MODEL_CONFIG: {
                // The check is made on the configuration's own id.
                Long configId = IdUtilPO.asPO(config);
                // The hierarchy must be added before isVisible, so that the visibility check can
                // see the ancestors of this id.
                modelAPI.addParentHierarchy(Collections.singleton(configId), authAccess.getParentHierarchy());
                return authAccess.isVisible(configId);
            }
            case RELEASE_CONFIG:{
                Long suiteId = config.getTestSuiteId();
                // A release configuration without a test suite has nothing to check visibility
                // against and counts as not usable.
                if( suiteId==null ) {
                    return false;
                }
                modelAPI.addParentHierarchy(Collections.singleton(suiteId), authAccess.getParentHierarchy());
                return authAccess.isVisible(suiteId);
            }
            // Any other kind is treated as not usable.
            default:
                return false;
        }
    }

    @Override
    public boolean isEditable(Long configId) {
        XmVersionConfigPO config = versionConfigAPI.getVersionConfig(sessionId, configId);
        return isEditable(config);
    }

    @Override
    public Collection<Long> isEditable(Collection<Long> configIds) {
        // Same shape as the batch usability check: missing configurations and non-editable ones
        // are both returned as failing ids.
        Map<Long,XmVersionConfigPO> configs = versionConfigAPI.findVersionConfigs(sessionId, configIds);
        Collection<Long> result = new HashSet<>();
        for( Long configId : configIds) {
            XmVersionConfigPO vc = configs.get(configId);
            if( vc==null ) {
                result.add(configId);
            } else {
                if( !isEditable(vc) ) {
                    result.add(configId);
                }
            }
        }
        return result;   
    }

    @Override
    public boolean isEditable(XmVersionConfigPO config) {
        switch(config.getConfigKind()) {
            case NON_VERSIONED:
                // Non-versioned configurations are usable but never editable.
                return false;
            case MODEL_CONFIG: {
                Long configId = IdUtilPO.asPO(config);
                modelAPI.addParentHierarchy(Collections.singleton(configId), authAccess.getParentHierarchy());
                // Editing needs manageability, a separate check from the visibility used by
                // isUsable, after the same hierarchy loading.
                return authAccess.isManagable(configId);
            }
            case RELEASE_CONFIG:{
                // release configurations are NOT editable
                return false;
            }
            // Any other kind is treated as not editable.
            default:
                return false;
        }
    }

}
