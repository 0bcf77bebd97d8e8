/**
 * Shared base holding an object's state code and its attached script event.
 */
public abstract class GameObject {
	public byte state;
	public ScriptEvent script;
}
