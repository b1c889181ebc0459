/*
 * Subclass that adds nothing, so it runs the same splash flow.
 */
package com.elrinia.trombone

class MainActivity2 : MainActivity()
{
}
