/*
 * Copies the user's id, names, email and phone into flat fields, writing JSON null for a missing
 * value so each key stays present. It also puts the whole MEDDI user document under meddi.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.GetUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONObject;

/** The current MEDDI user and its member of the workplace.
 */
public class UserDetailOutputBuilder extends GenericOutputBuilder
{

	public void fillFromCloudUser(GetUserOutputWrapper user)
	{
		json.put("id", JSONHelper.NormalizeNull(user.getId()));
		json.put("firstname", JSONHelper.NormalizeNull(user.getFirstName()));
		json.put("lastname", JSONHelper.NormalizeNull(user.getLastName()));
		json.put("email", JSONHelper.NormalizeNull(user.getEmail()));
		json.put("phone", JSONHelper.NormalizeNull(user.getPhone()));
		json.put("meddi", user.toJson());
	}

	public void addMember(MemberWrapper member)
	{
		// A null member is written as JSON null, so the member key is present after every call.
		json.put("member", (member != null) ? Helper.buildMember(member) : JSONObject.NULL);
	}
}
