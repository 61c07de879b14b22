/*
 * Shows a user's saved scores for one date, picked through three chained spinners for year, month
 * and day. Each selection asks ScoresDatabaseHelper for the values matching a partial date pattern
 * and fills the next spinner. Picking a day starts LoadReportAsyncTask with the full date. Its
 * result comes back through processFinish and fills the list through ScoresAdapter. The helper is
 * created in onViewCreated, before any spinner listener can use it, and the host activity must
 * implement OnFragmentInteractionListener.
 */
package dz.badis.tech.ostadi.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.android_classes.LoadReportAsyncTask
import dz.badis.tech.ostadi.android_classes.ScoresDatabaseHelper
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import dz.badis.tech.ostadi.interfaces.OnFragmentInteractionListener

/// Report fragment, users can query their scores here
class Report : Fragment(), AsyncResponse{
    private lateinit var scoresDatabaseHelper: ScoresDatabaseHelper
    private var listener: OnFragmentInteractionListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.scores_report, container, false)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scoresDatabaseHelper = ScoresDatabaseHelper(context)
        // Dates are matched as day-month-year with underscores in the parts not yet chosen. The
        // second argument grows with each level: 0 for years, 1 for months and 2 for days.
        var years : ArrayList<String> = scoresDatabaseHelper.getAllDateForStudent("__-__-____", 0)
        println("years = $years")

        var year : Spinner = requireView().findViewById(R.id.year)
        fillSpinner(year, years)
        // The same spinner is found again, so the listener goes on the one just filled.
        year = requireView().findViewById(R.id.year)
        year.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            // A year with value Y builds the pattern "__-__-Y" and refills the month spinner,
            // whose own listener then handles the day spinner.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var months = scoresDatabaseHelper.getAllDateForStudent("__-__-${year.selectedItem}", 1)
                val month : Spinner = requireView().findViewById(R.id.month)
                fillSpinner(month, months)
            }
        }

        var month : Spinner = requireView().findViewById(R.id.month)
        month.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Month M with year Y gives "__-M-Y", so only days within that month and year come
                // back.
                var days = scoresDatabaseHelper.getAllDateForStudent("__-${month.selectedItem}-${year.selectedItem}", 2)
                val day : Spinner = requireView().findViewById(R.id.day)
                fillSpinner(day, days)
            }
        }

        var day : Spinner = requireView().findViewById(R.id.day)
        day.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Show info of the selected date
                refresh()
            }

        }
    }

    /**
     * The adapter shows the list as given, in order. An empty list leaves the spinner with no
     * items.
     */
    fun fillSpinner(spinner : Spinner, content : ArrayList<String> ){
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, content)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    /**
     * These AsyncResponse overloads are not used by this screen, so their bodies stay empty.
     */
    override fun processFinish(output: ArrayList<String>) {
    }

    // Get data from Async says that it's done
    override fun processFinish(lessons: ArrayList<String>, levels: ArrayList<Int>, scores: ArrayList<Int>, tries: ArrayList<Int>) {
        // A report that ends after the screen was left or rotated has no view to fill.
        if (view == null) return
        // Make a table and populate it with scores
        val lvAdapter = ScoresAdapter(this.context, lessons.toList(), levels, scores, tries)

        // The four lists are read by the same index, so they must line up row by row.
        val reportList : ListView = requireView().findViewById(R.id.lv)
        reportList.adapter = lvAdapter
    }

    override fun processFinish(output: ArrayList<String>, solution: Pair<Int, Int>) {
    }

    override fun processFinish(output: String, html: String, res: HashMap<Int, Int>) {
    }

    override fun processFinish(result: Unknowns.Steps, any: Any) {

    }

    // Start async task for information of a specific date table and get the output
    private fun refresh(){
        // context!! throws if the fragment is no longer attached when a day is picked.
        val loadReport: LoadReportAsyncTask = LoadReportAsyncTask(this.context!!)
        loadReport.asyncResponse = this
        // Builds "day-month-year" from the current spinner choices. Because asyncResponse is this
        // fragment, the result arrives in the four-list processFinish.
        loadReport.execute("${requireView().findViewById<Spinner>(R.id.day).selectedItem}-${requireView().findViewById<Spinner>(R.id.month).selectedItem}-${requireView().findViewById<Spinner>(R.id.year).selectedItem}")
    }
    /**
     * The row count comes from lessons. Row 0 is drawn as a header, so element 0 of every list is
     * never shown. The other three lists must be at least as long as lessons, or getView fails on
     * a missing index.
     */
    class ScoresAdapter (val context1: Context?, private val lessons : List<String>, private val levels : ArrayList<Int>, private val scores : ArrayList<Int>, private val tries : ArrayList<Int>) : ArrayAdapter<String> (context1, R.layout.list_view, lessons){


        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val inflater: LayoutInflater = context1!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A fresh row is inflated on every call and convertView is ignored, so scrolling
            // builds new views each time.
            val view1: View = inflater.inflate(R.layout.list_view,parent,false)

            val lesson : TextView = view1.findViewById<TextView>(R.id.lesson_champ)
            val level : TextView = view1.findViewById<TextView>(R.id.level_champ)
            val points : TextView = view1.findViewById<TextView>(R.id.points)
            val tryNb : TextView = view1.findViewById<TextView>(R.id.try_number)

            // Header labels come from string resources, so they follow the device language.
            if(position==0){
                lesson.text = context.getString(R.string.theme)
                level.text = context.getString(R.string.level)
                points.text= context.getString(R.string.scores)
                tryNb.text = context.getString(R.string.tries)
            }
            else{
                lesson.text = lessons[position]
                level.text = levels[position].toString()
                points.text= scores[position].toString()
                tryNb.text = tries[position].toString()
            }

            return view1
        }
    }
    /**
     * Attaching to a host that does not implement the listener interface throws at once rather
     * than later.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener on detach keeps the fragment from holding on to an activity it has
        // left.
        listener = null
    }
}
