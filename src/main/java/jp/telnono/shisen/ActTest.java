/*
 * Subclass of MainActivity that adds nothing, so it behaves as MainActivity does.
 */
package jp.telnono.shisen;

public class ActTest extends MainActivity
{
}
