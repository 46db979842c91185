// Stand-in for the ads SDK's full-screen content callback, which no registry here serves:
// b() dismissed, c(error) failed to show, e() shown.
package n1;

public class l_2 {
    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void e() {
    }
}
