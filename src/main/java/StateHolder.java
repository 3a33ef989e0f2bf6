// What a screen loaded and hands back to Engine.release when it closes
public class StateHolder
{
}
