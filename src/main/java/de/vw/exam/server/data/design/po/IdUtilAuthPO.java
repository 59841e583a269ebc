/*
 * Static helpers that turn authorization POs and relation POs into boxed ids: Integer for users,
 * groups and circles, Long for elements. Each Set1 method gathers one id per input into a new
 * HashSet, so duplicate ids collapse and an empty input gives an empty set.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/** Ids of the authorization POs; the sets are mutable. */
public class IdUtilAuthPO {

	private IdUtilAuthPO() {
		// no instance
	}

	/**
	 * A null PO maps to null. The relation helpers below instead need a non-null relation with a
	 * non-null key.
	 */
	public static @Nullable Integer asPO(@Nullable XmAuthUserGroupOrCirclePO po) {
		return po == null ? null : Integer.valueOf(po.getId());
	}

	/** @return the element */
	public static Long asPO(XmAuthRelUser2ElementPO rel) {
		// Boxes the element id taken from the relation's embedded key.
		return Long.valueOf(rel.getId().getElementId());
	}

	/** @return the user, group or circle that has the right */
	public static Integer fromAsPO(XmAuthRelUser2ElementPO rel) {
		return Integer.valueOf(rel.getId().getUserOrGroupId());
	}

	/** @return the member */
	public static Integer fromAsPO(XmAuthRelUser2GroupPO rel) {
		return Integer.valueOf(rel.getId().getFromId());
	}

	/** @return the group or circle */
	public static Integer toAsPO(XmAuthRelUser2GroupPO rel) {
		return Integer.valueOf(rel.getId().getToId());
	}

	/** @return the manager */
	public static Integer fromAsPO(XmAuthRelAdmin2GroupPO rel) {
		return Integer.valueOf(rel.getId().getFromId());
	}

	/** @return the managed group or circle */
	public static Integer toAsPO(XmAuthRelAdmin2GroupPO rel) {
		return Integer.valueOf(rel.getId().getToId());
	}

	/**
	 * Through asPO, a null PO in the collection adds null to the set.
	 */
	public static Set<Integer> idAsPOSet1(Collection<? extends XmAuthUserGroupOrCirclePO> pos) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthUserGroupOrCirclePO po : pos) {
			result.add(asPO(po));
		}
		return result;
	}

	/**
	 * Collects the containing side of each membership; for example, memberships in groups 4, 4 and
	 * 7 give {4, 7}.
	 */
	public static Set<Integer> toIdAsPOSet1(Collection<XmAuthRelUser2GroupPO> rels) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelUser2GroupPO rel : rels) {
			result.add(toAsPO(rel));
		}
		return result;
	}

	/**
	 * Collects the managing side of each admin relation.
	 */
	public static Set<Integer> adminRelFromIdAsPOSet1(Collection<XmAuthRelAdmin2GroupPO> rels) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelAdmin2GroupPO rel : rels) {
			result.add(fromAsPO(rel));
		}
		return result;
	}

	/**
	 * Collects the managed side of each admin relation.
	 */
	public static Set<Integer> adminRelToIdAsPOSet1(Collection<XmAuthRelAdmin2GroupPO> rels) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelAdmin2GroupPO rel : rels) {
			result.add(toAsPO(rel));
		}
		return result;
	}

	/**
	 * Collects the holders of the rights whatever element or right kind each names, so a holder
	 * with several rights appears once.
	 */
	public static Set<Integer> rightFromIdAsPOSet1(Collection<XmAuthRelUser2ElementPO> rels) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelUser2ElementPO rel : rels) {
			result.add(fromAsPO(rel));
		}
		return result;
	}
}
