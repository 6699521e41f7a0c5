package com.ibm.as400.access;

import java.util.Arrays;

/**
 * Stands in for jt400's UserList: the user profiles of the in-memory IBM i of {@link AS400}, in
 * name order. "*USER" lists the profiles that are not groups, "*GROUP" the group profiles (those
 * with a group id) and "*ALL" every profile.
 */
public class UserList {

    private final AS400 system;
    private final String selectionCriteria;

    public UserList(AS400 system, String selectionCriteria, String groupProfile) {
        this.system = system;
        this.selectionCriteria = selectionCriteria;
    }

    private User[] users() {
        synchronized (system.profiles()) {
            return system.profiles().keySet().stream().map(name -> new User(system, name))
                    .filter(user -> selectionCriteria.equals("*ALL")
                            || selectionCriteria.equals("*GROUP") == (user.getGroupID() > 0))
                    .toArray(User[]::new);
        }
    }

    public int getLength() {
        return users().length;
    }

    /**
     * The users from the offset on, at most the number asked.
     */
    public User[] getUsers(int listOffset, int number) {
        User[] users = users();
        int from = Math.min(listOffset, users.length);
        return Arrays.copyOfRange(users, from, Math.min(users.length, from + number));
    }
}
