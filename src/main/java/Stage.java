// Editor stage interface
interface Stage
{
	// Enters an editor stage
	void enter(ScrollList currList) throws Exception;
	// Exits an editor stage
	void exit(ScrollList currList) throws Exception;
	// Execute an option #n in the list
	boolean accepts(ScrollList currList, int opt) throws Exception;
}
