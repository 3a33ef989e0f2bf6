// What a screen loaded and hands back to d.release when it closes
public class StateHolder
{
}
