/*
 * Holds one permission name as a constant, nested like a manifest permission class.
 */
package c2f.pkg.c2f_fw;

public
final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "c2f.pkg.c2f_fw.permission.C2D_MESSAGE";
	}
}
