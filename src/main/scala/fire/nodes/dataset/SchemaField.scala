package fire.nodes.dataset
