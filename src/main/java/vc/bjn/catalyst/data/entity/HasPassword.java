package vc.bjn.catalyst.data.entity;

/**
 * An entity that holds a (usually encrypted) password.
 */
public interface HasPassword {
	String getPassword();

	void setPassword(String password);
}
