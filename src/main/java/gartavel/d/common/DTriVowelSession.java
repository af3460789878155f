/*
 * Keeps one DTriVowelTransaction per session and forwards each tap, each rendered-vowel query and
 * each reset to it.
 */
package gartavel.d.common;

public final class DTriVowelSession {
    private final DTriVowelTransaction transaction = new DTriVowelTransaction();

    public DTriVowelTransaction.Step acceptPrimitive(String primitive, String existingTail) {
        return transaction.accept(primitive, existingTail);
    }

    public String renderedVowel() {
        return transaction.renderedVowel();
    }

    public void reset() {
        transaction.reset();
    }
}
