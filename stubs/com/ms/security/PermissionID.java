// Stand-in for the Microsoft VM's permission identifiers: only the ones the applet asserts.
package com.ms.security;

public class PermissionID
{
	public static final PermissionID SYSTEM = new PermissionID();
	public static final PermissionID FILEIO = new PermissionID();
	public static final PermissionID NETIO = new PermissionID();
}
