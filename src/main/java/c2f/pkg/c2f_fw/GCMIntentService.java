/*
 * An empty public class with no fields, methods or nested types.
 */
package c2f.pkg.c2f_fw;

public class GCMIntentService
{
}
