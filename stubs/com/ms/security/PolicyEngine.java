// Stand-in for the Microsoft VM's policy engine: outside that VM no permission is withheld,
// so every assertion is granted.
package com.ms.security;

public class PolicyEngine
{
	public static void assertPermission(PermissionID id)
	{
	}
}
