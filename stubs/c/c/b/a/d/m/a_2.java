// Stand-in for Google Play services' Api (not available here): names an API added to a client.
package c.c.b.a.d.m;

public class a_2 {
    public final String a;

    public a_2(String name) {
        a = name;
    }
}
