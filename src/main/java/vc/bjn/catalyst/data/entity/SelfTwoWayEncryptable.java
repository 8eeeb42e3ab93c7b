package vc.bjn.catalyst.data.entity;

import java.util.Map;

/**
 * An entity whose secrets are encrypted under a key taken from one of its own fields.
 */
public interface SelfTwoWayEncryptable {
	/** @return the value of the key field, or null if it has none */
	String getKey();

	/** @return the name of the field that the key is taken from */
	String getKeyField();

	/** @return the names of every field that the key may be taken from, in order of preference */
	String[] getAllPossibleKeyFields();

	/** @return the key the entity will have once the given field changes are applied */
	String getKey(Map<String, Object> changingFields);
}
