/*
 * Ties a ViewBinding to the fragment's view lifecycle. onCreateView gets the binding from the
 * subclass's inflateBinding and keeps it until onDestroyView clears it, and onViewCreated then
 * calls setupObservers. The action bar and wait-dialog helpers do nothing when the host activity
 * is not of the expected type.
 */
package com.pelmefen.abiviewersdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    private var _binding: VB? = null

    /**
     * Valid between onCreateView and onDestroyView.
     */
    protected val binding: VB
        get() = _binding ?: throw IllegalStateException("Binding of ${javaClass.simpleName} used outside its view lifecycle")

    /**
     * The "BaseFragment_tag" argument the factory methods set (the panel index for catalog fragments).
     */
    val fragmentTag: String?
        get() = arguments?.getString("BaseFragment_tag")

    protected val actionBar: ActionBar?
        get() = (activity as? AppCompatActivity)?.supportActionBar

    abstract fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): VB

    /**
     * Called from onViewCreated, so observers may use binding and viewLifecycleOwner.
     */
    open fun setupObservers() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Always passes false for attachToRoot, because the fragment manager attaches the returned
        // root itself.
        val viewBinding = inflateBinding(inflater, container, false)
        _binding = viewBinding
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view. Clearing the binding releases the old view hierarchy
        // and makes later use of binding throw.
        _binding = null
    }

    /**
     * Does nothing when the host is not a BaseActivity.
     */
    protected fun showWaitDialog() {
        (activity as? BaseActivity<*, *>)?.showWaitDialog()
    }

    protected fun dismissWaitDialog() {
        (activity as? BaseActivity<*, *>)?.dismissWaitDialog()
    }
}
