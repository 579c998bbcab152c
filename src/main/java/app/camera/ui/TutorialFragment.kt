package app.camera.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.camera.databinding.TutorialBinding
import com.example.commoncodelibrary.utils.AppHelper
import com.galdara.R

class TutorialFragment : Fragment() {
    private  fun openHelpText(v: View){
        requireContext().let { context ->
            AppHelper.openTutorial(context, getString(R.string.help_text))
        }
    }
    private  fun openVideoTutorial(v: View){
        requireContext().let { context ->
            AppHelper.openTutorial(context, "https://www.videos.example/Tutorials/IPPC/IPPC-2.mp4")
        }
    }
    lateinit var binding: TutorialBinding
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TutorialBinding.inflate(layoutInflater, container, false)

        requireActivity().title = resources.getString(R.string.tutorials_text)
        binding.helpButton.setOnClickListener(::openHelpText)
        binding.videoButton.setOnClickListener(::openVideoTutorial)
        return binding.root
    }

}
