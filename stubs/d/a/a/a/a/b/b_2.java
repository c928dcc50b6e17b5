// Stand-in for the Idoo watch SDK's obfuscated event-record base class: a record yields its message text.
package d.a.a.a.a.b;

public abstract class b_2 {
    public abstract String a();
}
