// Stand-in for the ads SDK's interstitial load callback, which no registry here serves:
// a(error) failed, b(ad) loaded.
package y1;

import n1.m_2;

public class b_2 {
    public void a(m_2 loadAdError) {
    }

    public void b(a_2 ad) {
    }
}
