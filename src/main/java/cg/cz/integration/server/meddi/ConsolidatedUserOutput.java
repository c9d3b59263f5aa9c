/*
 * Combines the current-user response with the matching member record to answer questions about one
 * user. The id comes from the user response, while the nurse check reads only the member's roles.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.server.meddi.dto.GetUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.MemberUserWrapper;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.integration.server.meddi.dto.RoleWrapper;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolidatedUserOutput {
    private final static Logger logger = LoggerFactory.getLogger(ConsolidatedUserOutput.class);

    private final GetUserOutputWrapper me;
    private final MemberWrapper member;

    public ConsolidatedUserOutput(GetUserOutputWrapper me, MemberWrapper member){
        this.me = me;
        this.member = member;
    }

    /**
     * Reads the id from the user response only; the member is not consulted here.
     */
    public String getId(){
        String result;
        result = me.getId();
        return result;
    }

    /**
     * True only when a member and its user exist and the roles include key "nurse" but not
     * "doctor". For example roles {nurse} give true, {nurse, doctor} give false, and a null member
     * gives false.
     */
    public boolean getIsNurse(){
        logger.info("+getIsNurse");
        boolean result = false;
        if(member != null){
            MemberUserWrapper user = member.getUser();
            // The user object is only checked for presence; roles are read from the member itself.
            if(user != null){
                Optional<RoleWrapper> foundNurse = member.getRoleStream().filter(r -> "nurse".equals(r.getKey())).findAny();
                Optional<RoleWrapper> foundDoctor = member.getRoleStream().filter(r -> "doctor".equals(r.getKey())).findAny();
                logger.info(String.format("foundNurse+foundDoctor|%s|%s", foundNurse, foundDoctor));
                result = foundNurse.isPresent() && !foundDoctor.isPresent();
            }
        }
        logger.info(String.format("-getIsNurse|%s",result));
        return result;
    }
}
