/*
 * Stores a start and an end value set by the caller and returns their difference divided by 1000.
 */
package fire.nodes.ml;

public class ModelTrainingTimeUtil{
private long startModelTrain;
private long endModelTrain;
private int totalTrainTime;

public void setStartModelTrain(long startModelTrain)
{
	this.startModelTrain = startModelTrain;
}

public void setEndModelTrain(long endModelTrain)
{
	this.endModelTrain = endModelTrain;
}

public int getModelTrainingTime()
{
	// Integer division truncates, so a difference of 2999 yields 2.
	this.totalTrainTime = (int) (endModelTrain-startModelTrain);
	this.totalTrainTime = this.totalTrainTime/1000;

	return this.totalTrainTime;
}
}
