/*
 * Keeps a back stack of fragments in one container, held both in an in-memory Stack and in
 * fragment tags numbered by stack position. When there is saved state, the Builder rebuilds the
 * stack from the FragmentManager; otherwise it asks the root listener for the fragment of index 0
 * and adds it. Push detaches the top fragment and adds the new one, pop removes the top and
 * reattaches the one beneath it, and replace removes the top and adds the new fragment in its
 * place. Each operation commits at once and then tells the transaction listener.
 */
package com.jalrania.platyFramework;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Stack;

/**
 * A stack of fragments in one container: the root fragment at the bottom, the shown one on top.
 * Each fragment is tagged with its place in the stack, so that after the activity is recreated the
 * stack is rebuilt from the fragments that the FragmentManager restored.
 */
public class FragNavController {
    /**
     * A tag is this prefix plus the stack position, so position 0 is the root; restore needs the
     * numbers to run without gaps.
     */
    private static final String TAG_PREFIX = "FragNavController:";

    public enum TransactionType { PUSH, POP, REPLACE }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * The top of the stack is the fragment on screen; the ones below it are detached, not removed,
     * so they come back on pop.
     */
    private final Stack<Fragment> stack = new Stack<>();
    private TransactionListener transactionListener;
    /**
     * Without explicit options the transition is 0, the int field's default.
     */
    private FragNavTransactionOptions defaultOptions = FragNavTransactionOptions.newBuilder().build();

    private FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragNavController controller;
        private RootFragmentListener rootFragmentListener;

        Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.controller = new FragNavController(fragmentManager, containerId);
        }

        public Builder transactionListener(TransactionListener listener) {
            controller.transactionListener = listener;
            return this;
        }

        /** This controller keeps one stack, so only the root of index 0 is asked for. */
        public Builder rootFragmentListener(RootFragmentListener listener, int numberOfTabs) {
            rootFragmentListener = listener;
            return this;
        }

        public Builder defaultTransactionOptions(FragNavTransactionOptions options) {
            controller.defaultOptions = options;
            return this;
        }

        public FragNavController build() {
            // Restore runs before the empty check, so a restored stack keeps its fragments and no
            // second root is created.
            if (savedInstanceState != null) controller.restore();
            if (controller.stack.isEmpty()) {
                // On a fresh start rootFragmentListener must already be set; the root gets tag
                // position 0.
                Fragment root = rootFragmentListener.getRootFragment(0);
                FragmentTransaction ft = controller.beginTransaction();
                controller.addOnTop(ft, root);
                controller.commit(ft);
                // onTabTransaction is called only when a new root is created, not after a restore.
                if (controller.transactionListener != null) controller.transactionListener.onTabTransaction(root, 0);
            }
            return controller;
        }
    }

    private void restore() {
        // Walks the tags 0, 1, 2 and so on and stops at the first missing one, so the rebuilt
        // stack has the order in which the fragments were pushed.
        for (int i = 0; ; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(TAG_PREFIX + i);
            if (fragment == null) return;
            stack.push(fragment);
        }
    }

    private FragmentTransaction beginTransaction() {
        return fragmentManager.beginTransaction().setTransition(defaultOptions.transition);
    }

    private void addOnTop(FragmentTransaction ft, Fragment fragment) {
        // The tag uses the size before the push: with two fragments on the stack, the new one gets
        // the prefix plus 2.
        ft.add(containerId, fragment, TAG_PREFIX + stack.size());
        stack.push(fragment);
    }

    private void commit(FragmentTransaction ft) {
        // Allowing state loss lets a transaction commit after the state has been saved. Executing
        // the pending transactions at once makes the FragmentManager match the stack before the
        // listener or findFragmentByTag looks at it.
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    private void notifyListener(TransactionType type) {
        if (transactionListener != null) transactionListener.onFragmentTransaction(getCurrentFrag(), type);
    }

    /** Shows fragment on top of the current one, which is kept below it. */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = beginTransaction();
        // Detach keeps the old fragment in the manager under its tag, so pop can attach it again
        // and restore can find it.
        if (!stack.isEmpty()) ft.detach(stack.peek());
        addOnTop(ft, fragment);
        commit(ft);
        notifyListener(TransactionType.PUSH);
    }

    /** Removes the top fragment and shows the one below; the root is never popped. */
    public void popFragment() {
        // When only the root is left, nothing happens and the listener is not called.
        if (stack.size() <= 1) return;
        FragmentTransaction ft = beginTransaction();
        // The pop comes before the peek, so the peek returns the fragment that is shown next.
        ft.remove(stack.pop());
        ft.attach(stack.peek());
        commit(ft);
        notifyListener(TransactionType.POP);
    }

    /** Puts fragment in the place of the top fragment. */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = beginTransaction();
        // Removing the top first frees its position, so the new fragment takes the same tag number
        // as the one it replaces.
        if (!stack.isEmpty()) ft.remove(stack.pop());
        addOnTop(ft, fragment);
        commit(ft);
        notifyListener(TransactionType.REPLACE);
    }

    public Fragment getCurrentFrag() {
        return stack.isEmpty() ? null : stack.peek();
    }

    public Stack<Fragment> getCurrentStack() {
        // This is the live stack, not a copy; changes made to it bypass the fragment transactions
        // and the tags.
        return stack;
    }

    public boolean isRootFragment() {
        return stack.size() == 1;
    }
}
