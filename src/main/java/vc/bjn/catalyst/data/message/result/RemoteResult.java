package vc.bjn.catalyst.data.message.result;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The reply to a remote command; a plain instance means the command succeeded. The JSON names its type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public class RemoteResult {
}
