// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the current user from the
// request context; departments from the stored bos_user record's entryentity rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static List<Long> getUserDepartment(Long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user != null) {
            user.getDynamicObjectCollection("entryentity").forEach(row -> departments.add(row.getLong("dpt")));
        }
        return departments;
    }
}
