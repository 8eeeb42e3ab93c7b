package vc.bjn.catalyst.data.entity;

/**
 * An entity with an id that is owned by one enterprise.
 */
public interface BelongsToEnterprise {
	String getId();

	void setId(String id);

	String getEnterpriseId();

	void setEnterpriseId(String enterpriseId);
}
