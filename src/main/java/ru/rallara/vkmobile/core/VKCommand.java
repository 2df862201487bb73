/*
 * Integer codes sent as the "command" intent extra; executeUsers sends ExecuteUsers, which is 4.
 */
package ru.rallara.vkmobile.core;

public class VKCommand {
    public static int None = 0;
    public static int RequestUsers = 1;
    public static int RequestFriends = 2;
    public static int RequestPhoto = 3;
    public static int ExecuteUsers = 4;
}
