/*
 * Turns workflow JSON from the UI into an engine Workflow. Parameters are applied first:
 * command-line values override the workflow's own, keys of the form workflow_<nodeId>_<fieldTitle>
 * set node field values, and every ${key} in the serialized JSON is replaced with its value.
 * toFireWorkflow then calls toFireWorkflowBasic, which builds each node through toFireNode as a
 * small JSON array read by Serializer.nodefromjson, links the nodes in edge id order and copies
 * the debug settings. Afterwards, dataset nodes get their schema and read settings from the
 * matching dataset details.
 */
package fire.workflowui;

import fire.execute.WorkflowExecuteUI;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.workflowengine.DebugConfig;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

/**
 * All methods are static and keep no state between calls; each one works only on the objects it is
 * given.
 */
public class WorkflowSerializer {

	
	// Builds the workflow without applying any parameters.
	public static Workflow toFireWorkflowFromWorkflowUIJsonPysparkCodeGeneration(String workflowJson,String commandLineParameters) throws Exception {
		// No parameters are applied on this path, so ${...} placeholders and workflow_ keys reach
		// the nodes unchanged, and commandLineParameters is not read.
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		Workflow workflow = toFireWorkflow(workflowUI);

		return(workflow);
	}

	
	public static Workflow toFireWorkflowFromWorkflowUIJson(String workflowJson,String commandLineParameters) throws Exception {
		// The substituted JSON is parsed again and the workflow_ field overrides are applied a
		// second time, because the WorkflowUI that updateParametersInWorkflowJson changed is not
		// returned, only its JSON text.
		workflowJson = updateParametersInWorkflowJson(workflowJson,commandLineParameters);
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		updateWorkflow_ParametersInWorkflowUI(workflowUI,commandLineParameters);
		Workflow workflow = toFireWorkflow(workflowUI);

		return(workflow);
	}
	
	/**
	 * Merges the parameters, then sets node fields from keys shaped
	 * workflow_<nodeId>_<fieldTitle>. Example: workflow_3_inputcolumns = "a,b" matches a field
	 * titled "Input Columns" on node 3; with widget "variables" its value becomes ["a","b"].
	 */
	private static void updateWorkflow_ParametersInWorkflowUI(WorkflowUI workflowUI, String commandLineParameters) {
		//Parse all parameters
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
		Properties commandLineParametersProperties = WorkflowExecuteUI.varsStringtoProperties(commandLineParameters);
		//this should consist commandline parameters-Parameters from workflow json file.
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		// Command-line values are copied in after the workflow's parameters, so they win when both
		// sides have the same key.
		for (String key : keysCommandLine){
			String value = commandLineParametersProperties.getProperty(key);
			parameters.setProperty(key,value);
		}		
		
		Set<String> keys = parameters.stringPropertyNames();
		for (String key : keys){
			if(!key.startsWith("workflow_"))
				continue;
			// The title part cannot contain an underscore: workflow_3_input_cols splits into four
			// parts and is skipped.
			String[] splitarr = key.split("_");
			if(splitarr.length!=3)
				continue;
			String temp = parameters.getProperty(key);
			//first part workflow so ignore
			String nodeId=splitarr[1];
			String field=splitarr[2];
			
			// A non-numeric middle part such as workflow_x_name makes parseInt throw
			// NumberFormatException, and the whole call fails. A numeric id with no matching node
			// is just skipped.
			NodeUI nodeUI=workflowUI.getNode(Integer.parseInt(nodeId));
			if(Objects.nonNull(nodeUI)){
				List<FieldUI> listFieldUI = nodeUI.getFields();
				// Every field whose title matches gets the value, not only the first. Titles match
				// case-insensitively after their spaces are removed.
				for(FieldUI fieldUI:listFieldUI){
					//remove empty space in title as well
					if(fieldUI.getTitle()!=null && fieldUI.getTitle().toLowerCase().replace(" ", "").equals(field.toLowerCase()) ){
						if("variables".equalsIgnoreCase(fieldUI.getWidget()) || "array_multiple".equalsIgnoreCase(fieldUI.getWidget())){
							// Array widgets get a JSON array of escaped strings, so "a,b" becomes
							// ["a","b"]. An empty value gives [""], because splitting "" yields
							// one empty element.
							String[] temp1 = temp.split(",");
							String tempValue = "[";
							for(int i = 0; i<temp1.length;i++){
								if(i == 0)
									tempValue=tempValue+"\""+StringEscapeUtils.escapeJson(temp1[i])+"\"";
								else
									tempValue=tempValue+ ","+"\""+StringEscapeUtils.escapeJson(temp1[i])+"\"";
							}
							tempValue = tempValue +"]";
							fieldUI.setValue(tempValue);
						}
						else
							fieldUI.setValue(temp);
					}					
				}
			}		
			
	}
	
	}

	// Replace ${param} with ${value}
	public static String updateParametersInWorkflowJson(String workflowJson,String commandLineParameters)
	{
		// The field overrides are applied to the parsed object before it is serialized, so the
		// ${key} replacement below runs on JSON that already holds those values.
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		updateWorkflow_ParametersInWorkflowUI(workflowUI,commandLineParameters);

		
			//Parse all parameters
			Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
			Properties commandLineParametersProperties = WorkflowExecuteUI.varsStringtoProperties(commandLineParameters);
			//this should consist commandline parameters-Parameters from workflow json file.
			Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
			for (String key : keysCommandLine){
				String value = commandLineParametersProperties.getProperty(key);
				parameters.setProperty(key,value);
			}

		
		// Now replace in Json.
		  String newjson = workflowUI.toJSON();
		  Set<String> keys = parameters.stringPropertyNames();
		  for (String key : keys)
		  {
			 String temp = parameters.getProperty(key);
			 // This is plain text replacement over the whole serialized JSON, so a placeholder is
			 // filled wherever it appears, not only in node fields. The value is JSON-escaped, so
			 // a quote in it becomes \" and cannot end the enclosing string.
			 newjson = newjson.replace("${"+key+"}", StringEscapeUtils.escapeJson(temp));
		  }

		  return(newjson);
	}

	
	// Replace ${param} with ${value}
	public static String updateParametersInWorkflowJson(String workflowJson,Properties commandLineParametersProperties)
	{
		// A null argument means only the workflow's own parameters are applied.
		if ( commandLineParametersProperties == null)
			commandLineParametersProperties = new Properties();

		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);

		//Parse all parameters
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());

		//this should consist commandline parameters-Parameters from workflow json file.
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		for (String key : keysCommandLine){
			String value = commandLineParametersProperties.getProperty(key);
			parameters.setProperty(key,value);
		}		

		Set<String> keys = parameters.stringPropertyNames();
		for (String key : keys){
			if(!key.startsWith("workflow_"))
				continue;
			String[] splitarr = key.split("_");
			if(splitarr.length!=3)
				continue;
			String temp = parameters.getProperty(key);
			//first part workflow so ignore
			String nodeId=splitarr[1];
			String field=splitarr[2];
			
			NodeUI nodeUI=workflowUI.getNode(Integer.parseInt(nodeId));
			if(Objects.nonNull(nodeUI)){
				List<FieldUI> listFieldUI = nodeUI.getFields();
				for(FieldUI fieldUI:listFieldUI){
					//remove empty space in title as well
					if(fieldUI.getTitle()!=null && fieldUI.getTitle().toLowerCase().replace(" ", "").equals(field.toLowerCase()) ){
						if("variables".equalsIgnoreCase(fieldUI.getWidget()) || "array_multiple".equalsIgnoreCase(fieldUI.getWidget())){
							String[] temp1 = temp.split(",");
							String tempValue = "[";
							for(int i = 0; i<temp1.length;i++){
								if(i == 0)
									tempValue=tempValue+"\""+StringEscapeUtils.escapeJson(temp1[i])+"\"";
								else
									tempValue=tempValue+ ","+"\""+StringEscapeUtils.escapeJson(temp1[i])+"\"";
							}
							tempValue = tempValue +"]";
							fieldUI.setValue(tempValue);
						}
						else
							fieldUI.setValue(temp);
					}					
				}
			}		
			
	}
	
		// Now replace in Json.
		  String newJson = workflowUI.toJSON();
		  // The same merged key set drives the field overrides above and the ${key} replacement
		  // here.
		  for (String key : keys)
		  {
			 String temp = parameters.getProperty(key);
			 newJson = newJson.replace("${"+key+"}", StringEscapeUtils.escapeJson(temp));
		  }

		  return(newJson);
	}


	
	/**
	 * The dataset step has to run after toFireWorkflowBasic, because it changes the Node objects
	 * that method created.
	 */
	public static Workflow toFireWorkflow(WorkflowUI workflowui) throws Exception {
		
		Workflow workflow = toFireWorkflowBasic(workflowui);
		ArrayList<Node> nodes = workflow.nodes;
			
		//---------------------------------------------		
		// Now Update Node Datasets
		HashMap<String,DataSetDetailUI> hashMap = new HashMap<>();
		// Dataset details are indexed by uuid; if two entries share a uuid, the later one in the
		// list wins.
		List<DataSetDetailUI> list = workflowui.getDataSetDetails();
		for ( int i = 0; i < list.size(); i++)
		{
			DataSetDetailUI temp = list.get(i);
			hashMap.put(temp.getUuid(), temp);
		}

		for ( int i = 0; i < nodes.size(); i++)
		{
			Node firenode = nodes.get(i);
			if (firenode instanceof NodeDatasetStructured)
			{
				NodeDatasetStructured nodeDatasetStructured = (NodeDatasetStructured)firenode;
				// The node's dataset value is used as the uuid key. Nodes with no matching details
				// keep whatever their own fields set.
				DataSetDetailUI dataSet = hashMap.get(nodeDatasetStructured.dataset);
				if ( dataSet != null)
				{
					FireSchema fireSchema = FireSchema.fromJSON(dataSet.getDatasetSchema());
					
					NodeDatasetStructured fireNodeDatasetStructured = (NodeDatasetStructured)firenode;
					fireNodeDatasetStructured.schema = fireSchema;
					fireNodeDatasetStructured.separator = dataSet.getDelimiter();
					fireNodeDatasetStructured.header = dataSet.isHeader();
					fireNodeDatasetStructured.readOptions = dataSet.getReadOptions();
					fireNodeDatasetStructured.filterLinesContaining = dataSet.getFilterLinesContaining();
					fireNodeDatasetStructured.path = dataSet.getPath();
					fireNodeDatasetStructured.datasetType = dataSet.getDatasetType();

				}
				
			}
		}
		
		return(workflow);
	}

	
	public static Workflow toFireWorkflowBasic(WorkflowUI workflowui) throws Exception {
		Workflow workflow = new Workflow();
		
		workflow.name = workflowui.getName();
		// Empty names fall back to "Fire", and the uuid default below is built from the final
		// name, e.g. "uuidFire".
		if ( workflow.name == null || workflow.name.length() == 0)
			workflow.name = "Fire";
		
		workflow.uuid = workflowui.getUuid();
		if ( workflow.uuid == null || workflow.uuid.length() == 0)
			workflow.uuid = "uuid" + workflow.name ; 

		workflow.category = workflowui.getCategory();
		if ( workflow.category == null || workflow.category.length() == 0)
			workflow.category = "-"; 
		
		ArrayList<Node> nodes = new ArrayList<Node>();
		List<NodeUI> nodesui = workflowui.getNodes();
		
		// First add nodes and then the links..
		for (NodeUI node : nodesui)
		{
			
			Node firenode = toFireNode(node);
			
			nodes.add(firenode);
		}
		
		// Now add the nodes to the  workflow
		for ( Node node : nodes)
		{
			workflow.addNode(node);
		}

		// Now add links to the  workflow
		List<EdgeUI> edges = workflowui.getEdges();
		
		// Edges are sorted by ascending id, so links are added in id order. The comparator never
		// returns 0, which is enough here only as long as ids are distinct.
		Collections.sort(edges, new Comparator<EdgeUI>() {
		    @Override
		    public int compare(EdgeUI e1, EdgeUI e2) {
		    	return e1.getId() >	e2.getId()?1:-1;
		    }
		});

		
		for (EdgeUI edge : edges)
		{
			Node source = getNode(nodes,edge.getSource());
			Node dest = getNode(nodes,edge.getTarget());
			
			int edgeNumber = edge.getId();
			String sourceAnchor = edge.getSourceAnchor();
			String targetAnchor = edge.getTargetAnchor();
			// An edge whose source or target id matches no node is dropped without any error.
			if ( source != null && dest != null)
			{
				workflow.addLink(source,dest,edgeNumber,sourceAnchor,targetAnchor);
			}
		}

		workflow.nodeDebugConfigs = getFireNodeDebugConfig(workflowui.getNodeDebugConfigs());
		
		return(workflow);
	}


	public static Node getNode(ArrayList<Node> nodes, String nodeidstr)
	{
		// Edge endpoints arrive as strings; a non-numeric one makes parseInt throw and stops the
		// conversion.
		int nodeid = Integer.parseInt(nodeidstr);
		for ( Node node : nodes)
		{
			// A linear scan that returns the first node with this id.
			if ( node.id == nodeid)
				return node;
		}

		return(null);
	}
		
	
	public static Map<Integer,DebugConfig> getFireNodeDebugConfig(Map<Integer,DebugConfigUI> debugConfigUI) throws Exception
	{

		Map<Integer,DebugConfig> debugConfigMap = new HashMap<>();
		
		 for (Map.Entry<Integer, DebugConfigUI> entry : debugConfigUI.entrySet()) {
			 Integer nodeId = entry.getKey();
			 DebugConfigUI ui = entry.getValue();
			 
			 // Entries with a null config are skipped, so those node ids are missing from the
			 // result instead of mapped to null.
			 if ( ui == null) continue;

			 DebugConfig dc = new DebugConfig();
			 dc.nodeId = nodeId;
			 dc.rowCount = ui.getRowCount();
			 dc.columnCount = ui.getColumnCount();
			 dc.showOnlySchema = ui.getShowOnlySchema();
			 dc.sampleCount = ui.getSampleCount();
			 dc.executionStopped = ui.getExecutionStopped(); 

			 debugConfigMap.put(nodeId, dc);
			 
		 }

		return(debugConfigMap);
	}
	
	public static Node toFireNode(NodeUI node) throws Exception {
		
		// Builds text such as [ "cls", {"id" : 5, "name" : "n", "f" : "v"} ], the node class
		// followed by an object of its fields, which Serializer.nodefromjson then reads.
		String json = "[ \"" + StringEscapeUtils.escapeJson(node.getNodeClass()) + "\", {";
		
		json += "\"id\" : " + node.getId() ;
		if ( node.getName() != null)
			json += ",\n \"name\" : \"" + StringEscapeUtils.escapeJson(node.getName()) + "\" ";
		
		int count = 0;
		String dsuuid = "";
        for(FieldUI field : node.getFields())
        {
        	json += ",\n";
        	String value = field.getValue();
        	boolean escaped = false;

        	// Values from plain text widgets are escaped here, and the escaped flag keeps them
        	// from being escaped a second time when they are written as quoted strings below.
        	Set valid_widgets = new HashSet<String>(Arrays.asList("textfield", "textarea_small",
        			"textarea_medium","textarea_large","code_editor"));
        	if (valid_widgets.contains(field.getWidget())){
        	    value = StringEscapeUtils.escapeJson(value);
        	    escaped = true;
        	}
        	else if (field.getWidget().equals("textarea_rich") && value != null){
        	    // In rich text, double quotes are replaced with @@ instead of escaped, so the
        	    // value stays a valid JSON string.
        	    value = value.replaceAll("\"", "@@");
        	}

			// An empty value for variables, variables_common or sort_columns becomes [] so that
			// the unquoted array output below is still valid JSON; other empty values become "".
			if(value == null || value.length() == 0){
				if(field.getWidget().equals("variables") ||
				  field.getWidget().equals("variables_common") ||
				  field.getWidget().equals("sort_columns")){
				  value = "[]";
				}
				else{
				value = "";
				}		
			}
			
			String widget=field.getWidget();
			// Values for these widgets are written without quotes, so the field value must already
			// be JSON array text, such as the output of the workflow_ override step.
			if(widget.equals("variables_common") ||widget.equals("variables")||widget.equals("variables_selected")
					|| widget.equals("sort_columns")|| widget.equals("variables_map")||widget.equals("variables_map_edit")
					|| widget.equals("variables_map_array") ||widget.equals("variables_map_select")|| widget.equals("variables_list_select")
					|| widget.equals("variables_list_array")|| widget.equals("variables_list_textfield") || widget.equals("variables_list_edit") 
					|| widget.equals("variables_list_options")
					|| widget.equals("schema_col_names")|| widget.equals("schema_col_types")|| widget.equals("schema_col_formats")
					|| widget.contains("array_multiple")|| widget.equals("textArray")|| widget.equals("key_array")|| widget.equals("value_array")
					|| widget.equals("key_array_join")|| widget.equals("value_array_join") || widget.equals("")||widget.equals("array_of_values")
					|| widget.equals("list_textfield")|| widget.equals("list_array") || widget.equals("array_list")||widget.equals("node_array")
					|| widget.equals("flatten_value1")||widget.equals("flatten_value2")|| widget.equals("flatten_value3")|| widget.equals("flatten_ids")
					|| widget.equals("array_textfield")){

				//Do not convert into string datatype. Preserve as Array datatype

				json += "\"" + StringEscapeUtils.escapeJson(field.getName()) + "\" : " +value;
			}
			else
				json += "\"" + StringEscapeUtils.escapeJson(field.getName()) + "\" : \"" + (escaped ? value : StringEscapeUtils.escapeJson(value)) + "\"";

			if ( field.getName().equals("dataset"))
				dsuuid = value;
			
			count++;
        }
        
        json += "} ]";

		// Parse errors from Serializer.nodefromjson are not caught here; they pass up through
		// toFireWorkflowBasic to the caller.
		Node firenode = Serializer.nodefromjson(json);
		
		return(firenode);
	}
    
}
