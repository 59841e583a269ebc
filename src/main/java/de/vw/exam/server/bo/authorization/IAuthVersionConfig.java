/*
 * Tells whether version configs are usable or editable. Each check is offered for an entity, for
 * an id, or for a collection of element ids; the collection forms return a nullable collection of
 * ids instead of a boolean.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface IAuthVersionConfig {

    @Nullable Collection<Long> isUsable(@NonNull Collection<Long> elementIds);
    boolean isUsable(Long versionConfigId);
    boolean isUsable(@NonNull XmVersionConfigPO versionConfig);

    boolean isEditable(@NonNull XmVersionConfigPO versionConfig);
    public @Nullable Collection<Long> isEditable(@NonNull Collection<Long> elementIds);
    boolean isEditable(Long versionConfigId);

}
